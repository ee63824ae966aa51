package de.rendavia.mticket.view.edittext.zone;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import de.rendavia.mticket.view.edittext.LimitedEntryEditText;
import de.rentero.mobile.android.mvv.R;

/**
 * An {@link android.widget.EditText} for inflation into {@link ZoneCompoundView} objects. This class is responsible for
 * filtering out disallowed zone entry characters, amount of entered characters and managing input type (alphanumeric,
 * only letters, only numbers).
 */
public class ZoneEditText extends LimitedEntryEditText {

	/**
	 * The minimum length allowed for a zone after user input by this class.
	 */
	private int mEntryMinLength = 0;

	/**
	 * The maximum length allowed for a zone after user input by this class.
	 */
	private int mEntryMaxLength = 0;

	/**
	 * The type of input allowed in this view.
	 */
	private ZoneInputType mZoneInputType = ZoneInputType.ALPHANUMERIC;

	/**
	 * The types of input the {@link ZoneEditText} can have.
	 */
	public enum ZoneInputType {

		LETTERS,
		NUMERIC,
		ALPHANUMERIC;

		/**
		 * Returns the ZoneInputType valueOf of the parameter or the default value if an invalid value was given.
		 * 
		 * @param inputType
		 *            The inputType name to parse
		 * @return the ZoneInputType valueOf or the default inputType
		 */
		public static ZoneInputType valueOfWithDefault(String inputType) {
			ZoneInputType type;
			try {
				// The lookup is case-insensitive. A null or unknown name throws, which is caught
				// and falls back to ALPHANUMERIC.
				type = ZoneInputType.valueOf(inputType.toUpperCase());
			} catch (Exception e) {
				type = ALPHANUMERIC;
			}
			return type;
		}
	}

	public ZoneEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoneEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ZoneEditText(Context context, LayoutInflater inflater) {
		super(context, inflater);
	}

	public void configure(int zoneMinLength, int zoneMaxLength, String inputType) {
		mEntryMinLength = zoneMinLength;
		mEntryMaxLength = zoneMaxLength;
		mZoneInputType = ZoneInputType.valueOfWithDefault(inputType);

		// enabling the correct set of letters and numbers per ZoneInputType
		switch (mZoneInputType) {
		// ALPHANUMERIC keeps the current input type; only the filter restricts characters.
		case ALPHANUMERIC:
			break;
		case LETTERS:
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			break;
		case NUMERIC:
			setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		}

		// filter allowed characters by input type and limit the entry length
		InputFilter[] filters = new InputFilter[] { new ZoneTypeInputFilter(mZoneInputType), new ZoneLengthInputFilter(mEntryMaxLength) };
		getEditTextView().setFilters(filters);
	}

	public void setOptionalHint() {
		setHint(getContext().getString(R.string.optional_value));
	}

	@Override
	protected boolean isEntryValid(CharSequence s) {
		// Both bounds are inclusive. With min 2 and max 3, "12" and "123" are valid. With a
		// maximum of 0, only an empty entry is valid.
		return ((s.length() <= mEntryMaxLength) && (s.length() >= mEntryMinLength));
	}

}
