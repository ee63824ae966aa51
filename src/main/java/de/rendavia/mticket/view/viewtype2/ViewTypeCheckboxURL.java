/*
 * Shows a checkbox field whose underlined label, when tapped, opens the page named by the field
 * content's "url" entry in an in-app information fragment. The box itself keeps the parent's tick
 * handling, validation and value flow. onCreateView builds the parent's view holder on its own
 * layout and adds the label click. isPdfUrl tests whether a URL's path ends in pdf.
 */
package de.rendavia.mticket.view.viewtype2;

import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldType;
import de.rentero.mobile.android.mvv.R;

import java.net.URI;
import java.net.URISyntaxException;

public class ViewTypeCheckboxURL extends ViewTypeCheckbox {

    public static final String URL = "url";

    public ViewTypeCheckboxURL(LayoutFieldView fieldView, FieldType fieldType) {
        super(fieldView, fieldType);
    }

    @Override
    protected ViewTypeViewHolder onCreateView(LayoutInflater inflater, final BaseLayoutField field) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.rentero_layoutfield_checkbox_url, getFieldView(), false);

        // Stored in the inherited field so the parent's accessors, validation and value updates
        // work on this layout too.
        mCheckboxHolder = new ViewTypeCheckbox.CheckboxViewHolder(v, field, this, this);

        SpannableString spanString = new SpannableString(field.getLabel());
        // The underline spans the whole label, from 0 to its length, and replaces the plain label
        // text set by the holder constructor.
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

        mCheckboxHolder.setLabelText(spanString);

        mCheckboxHolder.getLabelView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The url is read when the label is tapped, not when the view is built, so it
                // reflects the field content at tap time.
                String url = (String) field.getContent().get(URL);
                Fragment f = ViewInformationFragment.newInstance(url);
                // The page opens only from a RenteroActivity. In any other context, a tap on the
                // label does nothing.
                if (getContext() instanceof RenteroActivity) {
                    ((RenteroActivity) getContext()).getEosFragmentManager().performFragmentTransaction(f, null, true, BaseWebFragment.TAG);
                }
            }
        });

        mCheckboxHolder.getCheckBox().setOnCheckedChangeListener(this);

        return mCheckboxHolder;
    }

    protected boolean isPdfUrl(String urlString) {
        boolean result = false;
        try {
            // Only the path is checked, so a URI with path "/doc.pdf" and a query string still
            // gives true. A string that cannot be parsed is logged and gives false.
            URI uri = new URI(urlString);
            String path = uri.getPath();
            if (path.endsWith("pdf")) {
                result = true;
            }
        } catch (URISyntaxException e) {
            LogCat.stackTrace(TAG, "can't make URI out of: " + urlString, e);
        }
        return result;
    }

}
