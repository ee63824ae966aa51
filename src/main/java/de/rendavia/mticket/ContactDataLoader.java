/*
 * Reads one picked contact's name, postal address and birthday from the Android contacts provider
 * and merges them into a single string map keyed by the EOS_* constants. The constructor keeps the
 * contact ID from the last path segment of the picker's result URI. getContactData then runs three
 * separate queries on ContactsContract.Data, each filtered by row MIME type and that ID, and
 * combines the three maps they return. Each query reads only its first matching row, and a field
 * whose column is null is left out, so callers must expect missing keys.
 */
package de.rendavia.mticket;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import de.rendavia.mticket.common.LogCat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Load contact data from phone address book into a hashmap.
 */
public class ContactDataLoader {
    private static final String TAG = ContactDataLoader.class.getSimpleName();

    /**
     * Keys in the returned contact data
     */
    public final String EOS_FIRST_NAME = "first_name";
    /**
     * These keys are instance fields, not static, so callers read them through a ContactDataLoader
     * instance.
     */
    public final String EOS_LAST_NAME = "last_name";
    public final String EOS_BIRTHDAY = "birthday";
    public final String EOS_STREET = "street";
    public final String EOS_STREET_NUMBER = "street_number";
    public final String EOS_POSTAL_CODE = "postal_code";
    public final String EOS_CITY = "city";
    public final String EOS_COUNTRY = "country";

    Context mContext;
    ContentResolver mContentResolver;
    /**
     * Contact ID as a string; used as the CONTACT_ID selection argument in each of the three
     * queries.
     */
    String mContactId;


    /**
     * @param data result intent of the contact picker
     * @param context of the calling activity
     */
    public ContactDataLoader(Intent data, Context context) {
        // The intent must carry a non-null URI, because its last path segment is read below
        // without a check.
        Uri result = data.getData();
        LogCat.v(TAG, "result uri: " + result);

        mContext = context;
        mContentResolver = mContext.getContentResolver();
        // For a URI ending in /contacts/42 this yields "42".
        mContactId = result.getLastPathSegment();
    }

    /**
     * Returns a hashmap with a subset of the contact data. It includes:
     * street, street number, postal code, city, country, first name, last name, birthday.
     * <p/>
     * Keys are available through the EOS_* variables.
     *
     * @return hashmap
     */
    public HashMap<String, String> getContactData() {
        // Name, address and birthday write disjoint keys, so the putAll order never overwrites a
        // value; a section without data adds an empty map.
        HashMap<String, String> contact = new HashMap<String, String>();
        contact.putAll(getName());
        contact.putAll(getAddress());
        contact.putAll(getBirthday());
        LogCat.v(TAG, contact.toString());
        return contact;
    }

    /**
     * Returns the first and last name of a contact
     */
    private HashMap<String, String> getName() {
        HashMap<String, String> name = new HashMap<String, String>();

        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
        };

        // The Data table holds rows of every kind for a contact, so without the MIMETYPE filter
        // the name columns could be read from an unrelated row.
        String selection = ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.Data.CONTACT_ID + " = ? ";

        String selectionArgs[] = new String[]{
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                mContactId
        };

        // No sort order is passed, so when a contact has several name rows the provider's order
        // decides which one is read.
        Cursor cursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        // An empty cursor leaves the map empty, and the cursor is still closed below.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            String firstName = cursor.getString(columnIndex);
            // A null column is skipped, so the key is absent rather than mapped to null.
            if (firstName != null) {
                name.put(EOS_FIRST_NAME, firstName);
            }

            columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
            String lastName = cursor.getString(columnIndex);
            if (lastName != null) {
                name.put(EOS_LAST_NAME, lastName);
            }
        }
        cursor.close();
        return name;
    }

    /**
     * Returns the street, street number, postal code, city and country fields of a contact
     */
    private HashMap<String, String> getAddress() {
        HashMap<String, String> address = new HashMap<String, String>();
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
        };

        // Same filter as for the name, but for postal address rows; the address type is not
        // filtered, so any home, work or other address can match.
        String selection = ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.Data.CONTACT_ID + " = ? ";

        String selectionArgs[] = new String[]{
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                mContactId
        };

        Cursor cursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        // Only the first postal row is used, even if the contact has several addresses.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
            String streetWithNumber = cursor.getString(columnIndex);
            if (streetWithNumber != null) {

                // Both parts start as a fallback: the whole text as street and an empty number,
                // kept when the text has no space.
                String street = streetWithNumber;
                String streetNumber = "";

                // the street number is expected after the last space
                int lastSpacePos = streetWithNumber.lastIndexOf(' ');
                if (lastSpacePos >= 0) {
                    // Examples: "Hauptstraße 12a" gives street "Hauptstraße" and number "12a"; "Am
                    // Markt" gives "Am" and "Markt"; a trailing space, as in "Ring 5 ", gives
                    // number "".
                    street = streetWithNumber.substring(0, lastSpacePos);
                    streetNumber = streetWithNumber.substring(lastSpacePos + 1, streetWithNumber.length());
                }

                // Both street keys are set together whenever STREET is non-null, even if the
                // number part is empty.
                address.put(EOS_STREET, street);
                address.put(EOS_STREET_NUMBER, streetNumber);
            }

            columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
            String postCode = cursor.getString(columnIndex);
            if (postCode != null) {
                address.put(EOS_POSTAL_CODE, postCode);
            }

            columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
            String city = cursor.getString(columnIndex);
            if (city != null) {
                address.put(EOS_CITY, city);
            }

            columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
            String country = cursor.getString(columnIndex);
            if (country != null) {
                address.put(EOS_COUNTRY, country);
            }
        }
        cursor.close();
        return address;
    }

    /**
     * Returns the birthday in a hashmap field.
     */
    private HashMap<String, String> getBirthday() {
        HashMap<String, String> birthday = new HashMap<String, String>();

        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Event.START_DATE
        };

        // The extra TYPE condition keeps only birthday events, excluding anniversaries and other
        // event rows of the contact.
        String selection = ContactsContract.Data.MIMETYPE + " = ? AND " +
                ContactsContract.Data.CONTACT_ID + " = ? AND " +
                ContactsContract.CommonDataKinds.Event.TYPE + " = ? ";

        String selectionArgs[] = new String[]{
                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                mContactId,
                String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
        };

        Cursor cursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        // Only birthday Event rows of the contact match, and the first one returned is taken as
        // the birthday.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
            String birthdate = cursor.getString(columnIndex);
            if (birthdate != null) {

                // parseBirthdate never returns null for non-null input, so the key is set for
                // every non-null START_DATE, parsed or not.
                birthdate = parseBirthdate(birthdate);

                birthday.put(EOS_BIRTHDAY, birthdate);
            }

        }
        cursor.close();
        return birthday;
    }

    /**
     * Parses a yyyy-MM-dd date and reformats it with a midnight time in the default time zone, for
     * example "1985-03-07" becomes "1985-03-07 00:00:00". SimpleDateFormat is lenient by default
     * and reads only a matching prefix, so trailing text is ignored and out-of-range fields roll
     * over. Text that cannot be parsed is logged and returned unchanged.
     */
    private String parseBirthdate(String birthdate) {
        String parsedDate = "";
        try {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date d = dateFormat.parse(birthdate);
            Calendar dt = Calendar.getInstance();
            dt.setTime(d);
            // %tY-%tm-%td prints the zero-padded date and %tT prints HH:mm:ss from the same
            // Calendar.
            parsedDate = String.format("%tY-%tm-%td %tT", dt, dt, dt, dt);
        } catch (ParseException e) {
            LogCat.stackTrace(TAG, e.getMessage(), e);
            parsedDate = birthdate;
        }
        return parsedDate;
    }
}
