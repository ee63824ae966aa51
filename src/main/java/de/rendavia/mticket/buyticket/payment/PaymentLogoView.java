package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.rentero.mobile.android.mvv.R;

/**
 * This class is a view containing a logo and additional info for payment
 * methods.
 * 
 */
public class PaymentLogoView extends RelativeLayout {

    /** Imageview to mark currently used payment method. */
    private ImageView ivChecked;

    @SuppressWarnings("unused")
    public PaymentLogoView(Context context) {
        super(context);
        setupView(context);
    }

    public PaymentLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    /**
     * The layout is inflated as children of this view before the check mark is looked up in it.
     */
    public void setupView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.rentero_payment_logo_view, this, true);

        ivChecked = (ImageView) findViewById(R.id.payment_logo_view_checked);
    }

    /**
     * Shows the payment logo which can be retrieved from
     * {@link PaymentLogoMapper}
     * 
     * @param resource_id
     *            Drawable resource of the payment logo
     */
    public void setPaymentLogo(int resource_id) {
        setVisibility(View.VISIBLE);
        // The logo is drawn as the background of the whole view, which is also made visible.
        setBackgroundResource(resource_id);
    }

    /**
     * Hides "checked" image view.
     * 
     * @param is_default
     *            Whether payment method should be marked as default
     *            (currently unused)
     */
    public void setDefault(boolean is_default) {
        // The argument is ignored and the mark is always hidden; the null check covers a layout
        // without the check view.
        if (ivChecked != null) {
            ivChecked.setVisibility(View.GONE);
        }

    }
}
