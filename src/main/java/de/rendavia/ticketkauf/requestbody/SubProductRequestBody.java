/*
 * Models one product entry for a request body, kept as text fields ready for serialization: the
 * product id as a decimal string, an optional validation timestamp, zero or more child entries of
 * the same type, and an optional zone list. Children are matched only by product id. setSubProduct
 * skips an entry whose id is already present, so ids stay unique among direct children added that
 * way. Parcel writing recurses through the children in the order id, date, child count, each
 * child, zones, and readFromParcel reads exactly that order, so both must change together.
 */
package de.rendavia.ticketkauf.requestbody;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The RequestBody for a normal Subproduct.
 */
public class SubProductRequestBody extends EosRequestBody implements Parcelable {


	/**
	 * Null until a product id is set; getProductId maps that case to -1.
	 */
	private String product_id;
	/**
	 * Held in the "yyyy-MM-dd HH:mm:ss" text form, or null when no date was given.
	 */
	private String validation_date;
	private List<SubProductRequestBody> subproducts;
	private List<String> zones;

	/**
	 * Starts with an empty child list; product id and validation date stay null.
	 */
	public SubProductRequestBody() {
		subproducts = new ArrayList<SubProductRequestBody>();
	}

	/**
	 * readFromParcel always assigns a non-null child list and a non-null zone list.
	 */
	public SubProductRequestBody(Parcel in) {
		readFromParcel(in);
	}

	public SubProductRequestBody(final int prodId) {
		setProductId(prodId);
		subproducts = new ArrayList<SubProductRequestBody>();
	}

	public SubProductRequestBody(final int prodId, final Calendar valDate) {
		setProductId(prodId);
		setValidationDate(valDate);
		subproducts = new ArrayList<SubProductRequestBody>();
	}


	public void setProductId(final int prodId) {
		// Stored as text, e.g. 42 becomes "42", and getProductId parses it back.
		this.product_id = String.valueOf(prodId);
	}

	public int getProductId() {
		return product_id == null ? -1 : Integer.valueOf(product_id);
	}

	public void setValidationDate(final Calendar cal) {
		// %tF prints the ISO date and %tT the 24-hour time, which is exactly the "yyyy-MM-dd
		// HH:mm:ss" pattern that getValidationDate parses.
		this.validation_date = String.format("%tF %tT", cal, cal);
	}

	public Calendar getValidationDate() {
		try {
			// Missing or unparsable text ends in the catch block, which prints the stack trace and
			// returns null instead of throwing; the resulting Calendar uses the default time zone.
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			java.util.Date date = formatter.parse(this.validation_date);
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.setTime(date);
			return cal;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setSubproducts(final List<SubProductRequestBody> subProds) {
		// Stores the given list itself, not a copy, so later changes by the caller show up here.
		this.subproducts = subProds;

	}

	public void setSubProduct(final SubProductRequestBody subSubProd) {
		// Adds only when no child with the same product id exists; a duplicate is ignored, and the
		// existing child keeps its date and children.
		SubProductRequestBody subProd = getSubSubProduct(subSubProd.getProductId());
		if (subProd == null) {
			this.subproducts.add(subSubProd);
		}
	}

	public boolean hasSubProducts() {
		return this.subproducts.size() > 0;
	}

	public void deleteSubProducts() {
		if (this.subproducts != null) {
			this.subproducts.clear();
		}
	}

	public void setSubSubProductValidationDate(int subSubProductId, Calendar validationDate) {
		if (this.subproducts.size() > 0) {
			// Does nothing when no child carries this id.
			final SubProductRequestBody subProd = getSubSubProduct(subSubProductId);
			if (subProd != null) {
				subProd.setValidationDate(validationDate);
			}
		}
	}

	public Calendar getSubSubProductValidationDate(int subSubProductId) {
		if (this.subproducts.size() > 0) {
			SubProductRequestBody subProd = getSubSubProduct(subSubProductId);
			if (subProd != null) {
				return subProd.getValidationDate();
			}
		}
		return null;
	}

	/**
	 * Linear search in insertion order: the first child whose id matches wins, and null is
	 * returned if none does.
	 */
	public SubProductRequestBody getSubSubProduct(int subSubProductId) {
		if (hasSubProducts()) {
			for (SubProductRequestBody subProd : this.subproducts) {
				if (subProd.getProductId() == subSubProductId) {
					return subProd;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the id passed in when a matching child exists, otherwise -1.
	 */
	public int getSubSubProductId(int subSubProductId) {
		if (hasSubProducts()) {
			for (SubProductRequestBody subProd : this.subproducts) {
				if (subProd.getProductId() == subSubProductId) {
					return subProd.getProductId();
				}
			}
		}
		return -1;
	}

	public ArrayList<SubProductRequestBody> getSubproducts() {
		// Returns a new list, so callers can add or remove entries without touching the internal
		// list; the child objects themselves are shared.
		ArrayList<SubProductRequestBody> help = new ArrayList<SubProductRequestBody>();
		help.addAll(this.subproducts);
		return help;
	}

	@Override public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(product_id);
		dest.writeString(validation_date);

		// A null child list is written as count 0, which readFromParcel turns into an empty list.
		if (subproducts != null) {
			dest.writeInt(subproducts.size());
			for (SubProductRequestBody s : subproducts) {
				// Children are written inline without a class marker, which is why readFromParcel
				// rebuilds them through CREATOR directly.
				s.writeToParcel(dest, flags);
			}
		} else {
			dest.writeInt(0);
		}

		// always written (null as -1) so that readFromParcel stays in step
		dest.writeStringList(zones);

	}

	/**
	 * Helper method to fill the fields of this object with values from a parcel.
	 *
	 * @param in the parcel
	 */
	private void readFromParcel(Parcel in) {
		product_id = in.readString();
		validation_date = in.readString();

		int idx = in.readInt();
		// A zero or negative count yields an empty list.
		if (idx > 0) {
			subproducts = new ArrayList<>(idx);
			for (int i = 0; i < idx; i++) {
				subproducts.add(CREATOR.createFromParcel(in));
			}
		} else {
			subproducts = new ArrayList<>();
		}

		// Filled in place by readStringList; a null list written as -1 comes back here as an empty
		// list.
		zones = new ArrayList<String>();
		in.readStringList(zones);
	}

	public static final Creator<SubProductRequestBody> CREATOR = new Creator<SubProductRequestBody>() {
		@Override public SubProductRequestBody createFromParcel(Parcel in) {
			return new SubProductRequestBody(in);
		}

		@Override public SubProductRequestBody[] newArray(int size) {
			return new SubProductRequestBody[size];
		}
	};


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SubProductRequestBody equalTest = (SubProductRequestBody) o;

		// Compares date, product id and children, the last through List.equals and so recursively;
		// zones are not compared.
		if (validation_date != null ? !validation_date.equals(equalTest.validation_date) : equalTest.validation_date != null)
			return false;
		if (product_id != null ? !product_id.equals(equalTest.product_id) : equalTest.product_id != null) return false;
		return !(subproducts != null ? !subproducts.equals(equalTest.subproducts) : equalTest.subproducts != null);

	}

	@Override
	public String toString() {
		return "EqualTest{product_id='" + product_id + "'}";
	}

	public List<String> getZones() {
		return zones;
	}

	public void setZones(final List<String> zones) {
		this.zones = zones;
	}
}
