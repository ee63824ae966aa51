package de.rendavia.mticket.view.edittext.zone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import de.rendavia.mticket.view.edittext.LimitedEntryEditText;
import de.rendavia.mticket.view.viewtype2.ViewTypeCustomAlertDialog;
import de.rendavia.ticketkauf.backend.BackendManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A compound View to insert a zone with possible settings for minimum length. maximum length, number of zones and
 * number of required zones.
 */
public class ZoneCompoundView extends LinearLayout implements LimitedEntryEditText.OnEntryInsertedListener, ViewTypeCustomAlertDialog.TextContainerViewHolder {

	/**
	 * How many fields are to be inflated in total
	 */
	private int mNumberOfZoneFields = 0;

	/**
	 * How many fields are to be mandatory
	 */
	private int mNumberOfRequiredZoneFields = 0;

	/**
	 * The minimum length allowed for each zone after user input.
	 */
	private int mZoneMinLength = 0;

	/**
	 * The maximum length allowed for each zone after user input.
	 */
	private int mZoneMaxLength = 0;

	/**
	 * Set only in the vertical layout branch; stays 0 for four or fewer fields, which skips the
	 * width fix in onMeasure.
	 */
	private int mZoneFieldRows = 0;

	/**
	 * An indexed list of the {@link ZoneEditText} objects inside this view that contain the zone number
	 */
	private LinkedList<ZoneEditText> mZoneFields = new LinkedList<ZoneEditText>();

	private OnZoneFieldsModifiedListener mOnZoneFieldsModifiedListener;

	public ZoneCompoundView(Context context) {
		super(context);

		setup();
	}

	public ZoneCompoundView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		setup();
	}

	protected void setup() {
		// enable ondraw redraws calls
		setWillNotDraw(false);

		setLayoutParams(getStandardLayoutParams());

		setOrientation(HORIZONTAL);
	}

	private LayoutParams getStandardLayoutParams() {
		// Returns a fresh instance on every call so a width change on one field never affects
		// another.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		return params;
	}

	public void setOnZoneFieldsModifiedListener(final OnZoneFieldsModifiedListener listener) {
		mOnZoneFieldsModifiedListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// give the fields of the last row the width of the first field
		if (mZoneFields.size() > 0 && mZoneFieldRows > 0) {
			int width = mZoneFields.get(0).getWidth();

			// Covers the last row only. With 10 fields and 3 rows, j runs 8 to 9.
			for (int j = (mZoneFieldRows - 1) * 4; j < (mZoneFieldRows * 4 <= mNumberOfZoneFields ? mZoneFieldRows * 4 : mNumberOfZoneFields); j++) {
				if ((j >= 0) && (j < mZoneFields.size())) {
					LayoutParams lp = getStandardLayoutParams();
					lp.width = width;
					mZoneFields.get(j).setLayoutParams(lp);
				}
			}
		}
	}

	/**
	 * Inflates the {@link ZoneEditText} fields into this layout.
	 * 
	 * @param window
	 *            The dialog window that this edittext is attached to.
	 * @param numberOfRequiredZoneFields
	 *            The minimum amount of zone fields required by the user.
	 * @param numberOfZoneFields
	 *            The total amount of zone fields after inflation.
	 * @param zoneMinLength
	 *            The minimum zone input length.
	 * @param zoneMaxLength
	 *            The maximum zone input length.
	 * @param inputType
	 *            The String name of the ZoneInputType for use in valueOf
	 */
	public void inflateZoneFields(Window window, int numberOfRequiredZoneFields, int numberOfZoneFields, int zoneMinLength, int zoneMaxLength, String inputType) {
		mNumberOfRequiredZoneFields = numberOfRequiredZoneFields;
		mNumberOfZoneFields = numberOfZoneFields;
		mZoneMaxLength = zoneMaxLength;
		mZoneMinLength = zoneMinLength;

		// Runs before the fields are created, so getZones() is empty here. The result is
		// "correctly filled" only when no zone is required or no maximum length is set.
		notifyListeners();

		if (mZoneFields != null) {
			mZoneFields.clear();
		}

		// Up to four fields fit in one horizontal row; more are split into vertical rows of four.
		if (mNumberOfZoneFields <= 4) {
			setOrientation(HORIZONTAL);

			for (int j = 0; j < mNumberOfZoneFields; j++) {
				ZoneEditText zoneField = new ZoneEditText(getContext(), (LayoutInflater) null);
				zoneField.setDialogWindow(window);
				zoneField.setLayoutParams(getStandardLayoutParams());
				zoneField.setOnEntryInsertedListener(this);
				zoneField.configure(zoneMinLength, zoneMaxLength, inputType);

				// we set the optional hint to those fields that are voluntarily (optionally)
				// to be filled out by the user, i.e. those after "required zone numbers"th field
				if (j + 1 > mNumberOfRequiredZoneFields) {
					zoneField.setOptionalHint();
				}

				// adds to internal list
				mZoneFields.add(j, zoneField);
				addView(zoneField, j);
			}

		} else {
			setOrientation(VERTICAL);

			// determine how many rows have to be inflated
			mZoneFieldRows = (int) Math.ceil(((float) mNumberOfZoneFields / 4));

			for (int j = 0; j < mNumberOfZoneFields; j++) {
				ZoneEditText zoneField = new ZoneEditText(getContext(), (LayoutInflater) null);
				zoneField.setDialogWindow(window);
				zoneField.setLayoutParams(getStandardLayoutParams());
				zoneField.setOnEntryInsertedListener(this);
				zoneField.configure(zoneMinLength, zoneMaxLength, inputType);

				zoneField.setGravity(Gravity.CENTER);

				// we set the optional hint to those fields that are voluntarily (optionally)
				// to be filled out by the user, i.e. those after "required zone numbers"th field
				if (j + 1 > mNumberOfRequiredZoneFields) {
					zoneField.setOptionalHint();
				}

				mZoneFields.add(j, zoneField);
			}

			// two for loops separate the LinearLayout creation from the ZoneEditText addition
			for (int i = 0; i < mZoneFieldRows; i++) {
				LinearLayout ll = new LinearLayout(getContext());
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				ll.setLayoutParams(lp);

				// Upper bound is clamped to the field count, so the last row may hold fewer than
				// four fields.
				for (int j = i * 4; j < ((i + 1) * 4 <= mNumberOfZoneFields ? (i + 1) * 4 : mNumberOfZoneFields); j++) {
					if ((j >= 0) && (j < mZoneFields.size())) {
						ll.addView(mZoneFields.get(j));
					}
				}

				addView(ll);
			}
		}
	}

	/**
	 * Rebuilds and returns a list of zones originally displayed in the ZoneEditText fields.
	 * 
	 * @return A list of zones retrieved from the ZoneEditText fields without blanks.
	 */
	protected LinkedList<String> getZones() {
		// Empty fields are skipped, so list positions do not match field positions once a blank
		// lies between filled fields.
		LinkedList<String> zonesList = new LinkedList<String>();

		if (mZoneFields != null && mZoneFields.size() > 0) {
			for (ZoneEditText editText : mZoneFields) {
				if (editText.getText().length() > 0) {
					zonesList.add(editText.getText().toString());
				}
			}
		}

		return zonesList;
	}

	protected void setZoneText(int position, String text) {
		// Out-of-range positions are ignored. Null text clears the field.
		if (mZoneFields != null && mZoneFields.size() > position) {
			// need to clear OnEntryInsertedListener, or else it will trigger jumpToNextField while making
			// zoneField look like it went back to the previous field
			mZoneFields.get(position).setOnEntryInsertedListener(null);

			mZoneFields.get(position).setText(text);

			// getting it back for future use
			mZoneFields.get(position).setOnEntryInsertedListener(this);
		}
	}

	/**
	 * Inflates the zones into the ZoneEditText fields.
	 * 
	 * @param zonesList
	 *            A list of zones to be inflated, one zone per field.
	 */
	protected void setZones(List<String> zonesList) {
		// first we make sure that no other zones are set on the fields
		clearZones();

		// Entries beyond the field count are dropped. Empty strings leave their field blank.
		if (mZoneFields != null) {
			for (int i = 0; i < mZoneFields.size(); i++) {
				if (zonesList.size() > i) {
					if (zonesList.get(i).length() > 0) {
						setZoneText(i, zonesList.get(i));
					}
				}
			}
		}
	}

	protected void clearZones() {
		if (mZoneFields != null) {
			for (int i = 0; i < mZoneFields.size(); i++) {
				setZoneText(i, null);
			}
		}
	}

	/**
	 * Removes duplicate zones from list and sorts it if the active backend asks for sorted zones.
	 * 
	 * @param zonesList
	 *            the list of zones to sort and remove duplications.
	 * @return returns list without duplicate zones
	 */
	public static LinkedList<String> sortZones(List<String> zonesList) {
		// Duplicates keep their first position. The optional sort is String order, so "10" sorts
		// before "2". Example: ["3", "1", "3"] becomes ["3", "1"], and ["1", "3"] when sorted.
		if (zonesList == null) {
			return null;
		}

		// make each zone unique
		LinkedHashSet<String> zonesWithoutDuplicates = new LinkedHashSet<String>(zonesList);
		// making a new LinkedList out of the LinkedHashset keeps zones unique AND ordered
		LinkedList<String> sortedZones = new LinkedList<String>(zonesWithoutDuplicates);

		if (BackendManager.getActiveBackend().sortTicketZones()) {
			Collections.sort(sortedZones);
		}

		return sortedZones;
	}

	/**
	 * Makes the next ZoneEditText field automatically receive focus for easier zone entry if the current field's
	 * content has the length of the zone number this ZoneCompoundView was set to.
	 * 
	 * @param currentZoneFieldText
	 *            the text of the field which was edited.
	 */
	protected void jumpToNextField(String currentZoneFieldText) {
		// Focuses the first empty field, which is not always the one after the edited field.
		// Nothing happens if every field is filled.
		if ((mZoneFields != null) && (currentZoneFieldText.length() == mZoneMaxLength)) {
			for (int i = 0; i < mZoneFields.size(); i++) {
				if (mZoneFields.get(i).getText().length() == 0) {
					mZoneFields.get(i).requestFocus();
					return;
				}
			}
		}
	}

	/**
	 * Notifies the listener whether the number of zone fields is empty (zero) or not and whether the fields are filled
	 * correctly.
	 */
	public void notifyListeners() {
		if (mOnZoneFieldsModifiedListener != null) {
			if (mNumberOfZoneFields <= 0) {
				mOnZoneFieldsModifiedListener.onZoneFieldQuantityEmpty();

				mOnZoneFieldsModifiedListener.onZoneFieldsFilledNotCorrectly();

			} else {
				mOnZoneFieldsModifiedListener.onZoneFieldQuantityNotEmpty();

				// we also verify if the zone fields have been correctly filled out
				int validFields = 0;
				int invalidFields = 0;

				// check the length of each entered zone
				LinkedList<String> zonesList = getZones();
				// Example: required 2, min 1, max 2. Zones "1" and "123" give 1 valid and 1
				// invalid, so the result is not correctly filled.
				for (int i = 0; i < zonesList.size(); i++) {
					String s = zonesList.get(i);

					if ((s.length() <= mZoneMaxLength) && (s.length() >= mZoneMinLength)) {
						validFields++;
					} else {
						if (s.length() > 0) {
							invalidFields++;
						}
					}
				}

				// A maximum length of 0 means no length limit, so any content counts as correctly
				// filled.
				if (mZoneMaxLength != 0) {
					if ((validFields >= mNumberOfRequiredZoneFields) && (invalidFields == 0)) {
						mOnZoneFieldsModifiedListener.onZoneFieldsFilledCorrectly();
					} else {
						mOnZoneFieldsModifiedListener.onZoneFieldsFilledNotCorrectly();
					}
				} else {
					mOnZoneFieldsModifiedListener.onZoneFieldsFilledCorrectly();
				}
			}
		}
	}

	/**
	 * Fills the zone fields with the given zones.
	 * 
	 * @param zones
	 *            A list of zones, one zone per entry.
	 * @param zonesSorted
	 *            Whether the zones are already sorted and free of duplicates.
	 */
	public void setText(List<String> zones, boolean zonesSorted) {
		// first we make sure that no other zones are set on the fields
		clearZones();

		if (!zonesSorted) {
			// Sorting also removes duplicates, so the fields never show the same zone twice.
			zones = ZoneCompoundView.sortZones(zones);
		}

		// if there are more zones than fields, only the first zones are filled in
		if (mZoneFields != null && mZoneFields.size() < zones.size()) {
			for (int i = 0; i < mZoneFields.size(); i++) {
				setZoneText(i, zones.get(i));
			}
		} else {
			setZones(zones);
		}
	}

	@Override
	public void setText(final String val) {
		if (val == null) {
			// we send an empty linked list
			setText(new LinkedList<String>(), true);
		} else {
			// zones are comma separated, surrounding whitespace is removed
			String[] rawZones = val.split(",");

			for (int i = 0; i < rawZones.length; i++) {
				rawZones[i] = rawZones[i].trim();
			}
			List<String> zones = Arrays.asList(rawZones);

			// false forces sortZones, so duplicates and order are normalised here.
			setText(zones, false);
		}
	}

	/**
	 * Returns a comma separated {@link String} representation of the zones and writes the sorted zones back to the
	 * fields.
	 */
	@Override
	public String getText() {
		// Side effect: blanks are compacted and the sorted, de-duplicated zones are written back
		// to the fields.
		LinkedList<String> sortedZones = ZoneCompoundView.sortZones(getZones());

		setText(sortedZones, true);

		String zones = sortedZones.toString();
		// Strips the brackets from List.toString. ["1", "3"] gives "1, 3"; an empty list gives "".
		// The ", " separator round-trips through setText(String), which trims.
		return zones.substring(1, zones.length() - 1);
	}

	/**
	 * WARNING: <b>WILL ONLY RETURN ZONES WITHIN THE MINIMUM AND MAXIMUM LENGTH LIMITS</b> (all zones if no maximum
	 * length is set).
	 * 
	 * @return ArrayList containing the valid values of the zone fields.
	 */
	public ArrayList<String> getValidZoneFieldContent() {
		ArrayList<String> zonesList = new ArrayList<String>();

		if (mZoneFields != null && mZoneFields.size() > 0) {
			for (ZoneEditText editText : mZoneFields) {
				String s = editText.getText().toString();
				// && binds tighter than ||, so a maximum of 0 accepts every field. Unlike
				// getZones(), empty fields are included when they pass.
				if ((s.length() <= mZoneMaxLength) && (s.length() >= mZoneMinLength) || (mZoneMaxLength == 0)) {
					zonesList.add(editText.getText().toString());
				}
			}
		}

		return zonesList;
	}

	/**
	 * Removes duplicate zones from list and sends it again to the zone fields.
	 */
	protected void removeDuplicateZonesInFields() {
		// get all zones from zone fields
		LinkedList<String> zones = getZones();
		// make each zone unique
		LinkedHashSet<String> zonesWithoutDuplicates = new LinkedHashSet<String>(zones);
		// making a new LinkedList out of the LinkedHashset keeps zones unique AND ordered
		setZones(new LinkedList<String>(zonesWithoutDuplicates));
	}

	/**
	 * Valid and invalid entries are handled the same way; validity is rechecked in
	 * notifyListeners.
	 */
	@Override
	public void onValidEntryInserted(final String text) {
		jumpToNextField(text);
		notifyListeners();
	}

	@Override
	public void onInvalidEntryInserted(final String text) {
		jumpToNextField(text);
		notifyListeners();
	}

	public interface OnZoneFieldsModifiedListener {

		/**
		 * Called when the set amount of zone fields has been set to 0.
		 */
		public void onZoneFieldQuantityEmpty();

		/**
		 * Called when the set amount of zone fields has not been set to 0 (above zero).
		 */
		public void onZoneFieldQuantityNotEmpty();

		/**
		 * Called when the zone fields have been properly filled.
		 */
		public void onZoneFieldsFilledCorrectly();

		/**
		 * Called when the zone fields have been improperly filled, with too few required zones or zones of invalid
		 * length.
		 */
		public void onZoneFieldsFilledNotCorrectly();
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setCursorToEnd() {
		// Only the first field receives the cursor.
		if ((mZoneFields != null) && (mZoneFields.size() > 0)) {
			ZoneEditText zoneEditText = mZoneFields.get(0);
			zoneEditText.setCursorToEnd();
		}
	}
}
