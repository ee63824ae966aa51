package de.rendavia.mticket;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.view.edittext.zone.ZoneCompoundView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds the minimum arguments for a product needed to find a product in the backend
 *
 */
public class RenteroLibraryProduct implements Parcelable {

    /**
     * A name, location and subproducts identify the backend product. Zones and validity begin
     * narrow it further.
     */
    private String mTicketName;
    private String mStartLocation;
    private String mLocationId;
    private List<String> mSubProducts = new ArrayList<String>();
    private List<String> mZones = new ArrayList<String>();
    private long mValidityBegin;

    /**
     * 
     * @param ticketName
     *            The name of the product to be shown
     * @param startLocation
     *            The location the product is for
     * @param tariffLevel
     *            The fare level surpplied by the App-Developer.
     *            Can be - Regelpreis - Ermäßigter Preis (Schülerticket) - Ermäßiger Preis
     *            (Sozialticket)
     *            etc.
     * @param comfortLevel
     *            The Disposition or comfort level.
     *            Can be - 1., 2.
     *            Klasse
     * @param zones
     *            The zones passed by the start location
     * @param validityBegin
     *            starting time for the ticket or product
     */
    public RenteroLibraryProduct(
            Context context,
            String ticketName,
            String startLocation,
            String locationId,
            String tariffLevel,
            String comfortLevel,
            List<String> zones,
            long validityBegin) throws RenteroLibrary.ProductNotFoundException {

        // A null or empty name leaves mTicketName null.
        if (ticketName != null && ticketName.length() > 0) {
            mTicketName = ticketName;
        }

        // Tariff level comes before comfort level, and empty values are skipped, so the list holds
        // zero, one or two entries in that order.
        if (tariffLevel != null && !tariffLevel.equals("")) {
            mSubProducts.add(tariffLevel);
        }

        if (comfortLevel != null && !comfortLevel.equals("")) {
            mSubProducts.add(comfortLevel);
        }

        mStartLocation = startLocation;
        mLocationId = locationId;
        // Replaces the initial empty list with the sorted result of the given zones.
        mZones = ZoneCompoundView.sortZones(zones);

        mValidityBegin = validityBegin;
    }

    /**
     * Creates a product without start location, zones and validity begin
     *
     * @param context Application context
     * @param ticketName name of ticket
     * @param tariffLevel the fare level
     * @param comfortLevel the comfort level
     */
    public RenteroLibraryProduct(
            Context context,
            String ticketName,
            String tariffLevel,
            String comfortLevel) throws RenteroLibrary.ProductNotFoundException {

        // Empty strings rather than null for location and id. A validity of -1 makes
        // getValidityBegin return one millisecond before the epoch.
        this(context, ticketName, "", "", tariffLevel, comfortLevel, new ArrayList<String>(), -1);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /**
     * Creates from a parcel
     *
     * @param in The in parcel
     */
    private RenteroLibraryProduct(Parcel in) {
        // The read order must match writeToParcel exactly; reordering either side corrupts every
        // later field.
        mTicketName = in.readString();
        mStartLocation = in.readString();
        mLocationId = in.readString();
        // A list written as null comes back as null.
        mSubProducts = in.createStringArrayList();
        mZones = in.createStringArrayList();
        mValidityBegin = in.readLong();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTicketName);
        dest.writeString(mStartLocation);
        dest.writeString(mLocationId);
        dest.writeStringList(mSubProducts);
        dest.writeStringList(mZones);
        dest.writeLong(mValidityBegin);
    }

    /**
     * Creator for parcels
     */
    public static final Parcelable.Creator<RenteroLibraryProduct> CREATOR = new Parcelable.Creator<RenteroLibraryProduct>() {
        @Override
        public RenteroLibraryProduct createFromParcel(Parcel in) {
            return new RenteroLibraryProduct(in);
        }

        @Override
        public RenteroLibraryProduct[] newArray(int size) {
            return new RenteroLibraryProduct[size];
        }
    };

    /**
     * gets the ticket name
     * 
     * @return String with the ticket name
     */
    public String getTicketName() {
        return mTicketName;
    }

    /**
     * sets the ticket name
     * 
     * @param ticketName
     *            String with ticketname
     */
    public void setTicketName(String ticketName) {
        mTicketName = ticketName;
    }

    /**
     * Returns the start location
     * 
     * @return the start location
     */
    public String getStartLocation() {
        return mStartLocation;
    }

    /**
     * gets the location
     * 
     * @return the location built from start location and location id
     */
    public BaseLocation getLocation() {
        return new BaseLocation(mStartLocation, mLocationId);
    }

    /**
     * Sets the start location
     * 
     * @param startLocation
     *            The start location
     */
    public void setStartLocation(String startLocation) {
        mStartLocation = startLocation;
    }

    /**
     * Gets the locationId
     * 
     * @return The locationId
     */
    public String getLocationId() {
        return mLocationId;
    }

    /**
     * Sets the locationId
     * 
     * @param locationId
     *            The locationId
     */
    public void setLocationId(String locationId) {
        mLocationId = locationId;
    }

    /**
     * Returns the product name list(eg. SingleTicket id, TicketType id)
     * 
     * @return list of names
     */
    public List<String> getSubProducts() {
        // Returns the live list; changes affect this product and what gets parcelled.
        return mSubProducts;
    }

    /**
     * Sets the subproducts
     * 
     * @param subProducts
     *            The subproducts
     */
    public void setSubProducts(List<String> subProducts) {
        mSubProducts = subProducts;
    }

    /**
     * gets the zones for this product
     * 
     * @return the zones
     */
    public List<String> getZones() {
        return mZones;
    }

    /**
     * Sets the zones for this product
     * 
     * @param zones
     */
    public void setZones(List<String> zones) {
        mZones = zones;
    }

    /**
     * gets the start time of the product
     * 
     * @return the start time as Calendar
     */
    public Calendar getValidityBegin() {
        // A new Calendar in the default time zone on each call. Changing it does not change the
        // product.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mValidityBegin);
        return c;
    }

    /**
     * sets the start time of the product
     * 
     * @param validityBegin
     *            starttime of the ticket
     */
    public void setValidityBegin(long validityBegin) {
        mValidityBegin = validityBegin;
    }
}
