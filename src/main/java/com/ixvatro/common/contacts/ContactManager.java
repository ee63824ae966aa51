package com.ixvatro.common.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

/**
 * Offers the postal addresses of the device's contacts as places.
 */
public class ContactManager {

	private final Context context;

	public ContactManager(Context context) {
		this.context = context;
	}

	/**
	 * Addresses of contacts whose name starts with the text (ignoring case), each as an Odv named
	 * after the contact with the address as its text; empty when contacts cannot be read.
	 */
	public ArrayList<Odv> getMatchingContactAddresses(String text) {
		ArrayList<Odv> result = new ArrayList<Odv>();
		if (text == null || text.length() == 0)
			return result;
		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;
		try {
			c = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS },
					ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME + " LIKE ?", new String[] { text + "%" }, null);
			while (c != null && c.moveToNext()) {
				String address = c.getString(1);
				if (address == null)
					continue;
				Odv odv = new Odv();
				odv.setName(address.replace('\n', ' '));
				odv.setAdditionalName(c.getString(0));
				odv.setType(Odv.TYPE_ODV_ANY);
				result.add(odv);
			}
		} catch (Exception e) {
			// no permission or no contacts provider
		} finally {
			if (c != null)
				c.close();
		}
		return result;
	}
}
