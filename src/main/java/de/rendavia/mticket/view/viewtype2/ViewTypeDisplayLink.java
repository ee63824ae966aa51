package de.rendavia.mticket.view.viewtype2;

import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldType;

/**
 * This ViewType displays a link, which can be opened in an internal webbrowser.
 * The text has to be in the "label" parameter of the {@see BaseLayoutField}.
 * url should be in "url"  into the {@code  field.getContent()}
 *
 */
public class ViewTypeDisplayLink extends ViewTypeDisplayText {
    private static final String TAG = ViewTypeDisplayLink.class.getSimpleName();

    public ViewTypeDisplayLink(LayoutFieldView fieldView, FieldType type) {
        super(fieldView, type);

    }


    @Override
    protected void setLabel(ViewTypeViewHolder stub, BaseLayoutField field) {

        // The whole label is underlined to mark it as a link. A null or empty label leaves
        // exisitsLabel false.
        if (field.getLabel() != null) {
            if (field.getLabel().length() > 0 ) {
                SpannableString texturl = new SpannableString(field.getLabel());
                texturl.setSpan(new UnderlineSpan(), 0, field.getLabel().length(), 0);
                stub.setLabelText(texturl);
                exisitsLabel = true;
            }
        }
    }

    @Override
    protected void onViewClick(ViewTypeViewHolder v) {
        // The link opens only when the content has "url" and the context is a RenteroActivity. In
        // any other context the click does nothing.
        if (getFieldView().getModelContent().containsKey("url")) {
            Fragment f = ViewInformationFragment.newInstance(((String)getFieldView().getModelContent().get("url")));
            if (getContext() instanceof RenteroActivity) {
                ((RenteroActivity) getContext()).getEosFragmentManager().performFragmentTransaction(f, null, true, BaseWebFragment.TAG);
            }
        } else {
            LogCat.e(TAG, "Content does not contain required key \"url\"");
        }
    }
}
