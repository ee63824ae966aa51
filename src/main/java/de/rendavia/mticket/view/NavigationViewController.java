/*
 * Drives the navigation header of an Activity: it finds the header views by fixed ids, shows
 * either a text button or an image button, switches between a headline and a price text, and
 * toggles a progress bar. setActivity must run with an activity whose layout already contains the
 * header, because initializeNavigationViews uses the headline and progress bar without null
 * checks. The buttons and the price view are looked up again on each update, hide, enable or
 * disable call instead of being kept from construction. Depending on the active Backend, the logo
 * can launch another installed app.
 */
package de.rendavia.mticket.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.ticketkauf.backend.Backend;
import de.rendavia.ticketkauf.backend.BackendManager;
import de.rentero.mobile.android.mvv.R;

/**
 * Controller for updating button, image buttons, headlines and progress bar
 * <p/>
 * ATTENTIONS: To override the NavigationBar, create a class who extends from this class
 */
public class NavigationViewController {

    protected Activity mActivity;
    protected RelativeLayout mHeader;

    protected ImageButton mLogo;
    protected ProgressBar mProgressBar;
    protected Button mButton;
    protected ImageButton mImageButton;
    protected TextView mHeadline;
    protected TextView mPrice;

    /**
     * Binding happens right away, so the activity's content view must be set before this object is
     * created.
     */
    public NavigationViewController(Activity currentActivity) {
        // init views after activity has been set
        this.setActivity(currentActivity);
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Binding to the Views of activity layout
     */
    public void setActivity(Activity currentActivity) {
        mActivity = currentActivity;
        initializeNavigationViews();

    }

    /**
     * Define the Views of Layout
     */
    protected void initializeNavigationViews() {

        // The header and logo may be absent; the headline and progress bar must be present.
        mHeader = (RelativeLayout) getActivity().findViewById(R.id.mticket_navigation_header);
        mLogo = (ImageButton) getActivity().findViewById(R.id.mticket_navigation_logo);
        mProgressBar = (ProgressBar) getActivity().findViewById(R.id.mticket_navigation_progressbar);
        mHeadline = (TextView) getActivity().findViewById(R.id.mticket_navigation_headline);

        setLogoAction();

        // set headline
        this.mHeadline.setText("");
        // The progress bar starts hidden and the headline starts empty.
        triggerProgressBar(false);
    }

    /**
     * Resolves the resource id into a TypedValue, following references, and only logs the result;
     * nothing is returned or stored.
     */
    public void getThemeValue(int id) {
        TypedValue out;
        out = new TypedValue();
        mActivity.getResources().getValue(id, out, true);
        LogCat.v(NavigationViewController.class.getSimpleName(), out.toString());
    }

    /**
     * Define the Views for Buttons (Button & ImageButton)
     */
    protected void initializeButtons() {

        initializeButton();
        initializeImageButton();
    }

    protected void initializeButton() {
        mButton = (Button) getActivity().findViewById(R.id.mticket_navigation_button);
        // The theme color is multiplied into the button background, tinting it instead of
        // replacing it.
        int filter_color = EosViewUtils.getThemeColor(mActivity, R.attr.rentero_navigation_button_filter);
        if (mButton != null) {
            mButton.getBackground().setColorFilter(filter_color, PorterDuff.Mode.MULTIPLY);
        }
    }

    protected void initializeImageButton() {
        mImageButton = (ImageButton) getActivity().findViewById(R.id.mticket_navigation_imagebutton);
    }

    /**
     * Define the Views for Price
     */
    protected void initializePrice() {
        mPrice = (TextView) getActivity().findViewById(R.id.mticket_navigation_price);
    }

    /**
     * Lets the logo launch the app configured in the active backend, if any
     */
    public void setLogoAction() {
        if (mLogo != null) {
            final Backend backend = BackendManager.getActiveBackend();
            // The click handler is installed only when the backend's action is START_APP and a
            // non-empty package name is configured; otherwise the logo keeps any listener it
            // already has.
            if (backend.getNavigationLogoAction()
                    .equals("START_APP") && backend.getNavigationStartAppPackageName().length() > 0) {
                mLogo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String packageName = backend.getNavigationStartAppPackageName();
                        try {
                            Intent intent = new Intent();
                            PackageManager pkManager = mActivity.getPackageManager();
                            // PackageManager returns null when the package has no launch intent,
                            // so addCategory then throws; the catch turns this, like any other
                            // failure, into a toast naming the package.
                            intent = pkManager.getLaunchIntentForPackage(packageName);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            mActivity.startActivity(intent);

                        } catch (Exception e) {
                            // If package not found Toast a message;
                            String msg = mActivity.getResources().getString(R.string.error_app_not_found);
                            Toast.makeText(mActivity.getApplicationContext(), String.format(msg, packageName), Toast.LENGTH_LONG).show();
                        }

                    }
                });
            }
        }
    }


    /**
     * Shows the text Button with the given text and listener
     *
     * @param text     text of Button
     * @param listener OnClickListener
     */
    public void updateButton(String text, View.OnClickListener listener) {
        // Re-finds both buttons so the current layout's views are used.
        this.initializeButtons();

        // disable imageButton
        if (mImageButton != null) {
            // The image button is always hidden here, whereas updateImageButton hides the text
            // button only when both share a parent.
            mImageButton.setVisibility(View.GONE);
        }

        if (mButton != null) {
            mButton.setVisibility(View.VISIBLE);
            mButton.setText(text);

            mButton.setOnClickListener(listener);
            mButton.setGravity(Gravity.CENTER);
        }
    }

    public void updateImageButton(int drawableResId, View.OnClickListener listener) {
        this.initializeButtons();
        // disable Button if ImageButton behind me
        if (mButton != null && mImageButton != null && this.haveViewsTheSameParent(mButton, mImageButton)) {
            mButton.setVisibility(View.GONE);
        }

        if (mImageButton != null) {
            mImageButton.setVisibility(View.VISIBLE);
            mImageButton.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.xml_button_navigation_transparent));

            Drawable dr = mActivity.getResources().getDrawable(drawableResId);
            // The cast requires a bitmap resource; any other drawable type makes this throw
            // ClassCastException.
            Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();

            // Scale it to 22 x 22 dp
            Bitmap d = Bitmap.createScaledBitmap(bitmap, EosViewUtils.convertPixToDip(22, mActivity), EosViewUtils.convertPixToDip(22, mActivity), true);

            //Convert Bitmap to Drawable;
            Drawable draw = new BitmapDrawable(mActivity.getResources(), d);

            mImageButton.setImageDrawable(draw);
            mImageButton.setOnClickListener(listener);
            // Horizontal padding of 10 and vertical padding of 6 frame the 22 by 22 icon inside
            // the transparent button background.
            mImageButton.setPadding(EosViewUtils.convertPixToDip(10, mActivity), EosViewUtils.convertPixToDip(6, mActivity), EosViewUtils.convertPixToDip(10, mActivity), EosViewUtils.convertPixToDip(6, mActivity));
        }
    }

    /**
     * Sets the text of the Headline
     *
     * @param resId text of Headline
     */
    public void setHeadline(int resId) {
        setHeadline(mActivity.getString(resId));
    }

    public void setHeadline(String text) {
        // Showing the headline always hides the price, if the layout has one.
        mPrice = (TextView)getActivity().findViewById(R.id.mticket_navigation_price);
        if(mPrice != null) {
            mPrice.setVisibility(View.GONE);
        }
        this.mHeadline.setVisibility(View.VISIBLE);
        this.mHeadline.setText(text);
    }

    public void setPrice(int resId) {
        setPrice(mActivity.getString(resId));
    }

    public void setPrice(String text) {
        mPrice = (TextView) getActivity().findViewById(R.id.mticket_navigation_price);

        if(mPrice != null) {
            // disable Headline if price layered above
            if (this.haveViewsTheSameParent(this.mHeadline, this.mPrice)) {
                this.mHeadline.setVisibility(View.GONE);
            }
            this.mPrice.setVisibility(View.VISIBLE);
            this.mPrice.setText(text);
        }
    }

    private boolean haveViewsTheSameParent(View childView1, View childView2) {
        // Compares the parent containers, not the child views themselves.
        return childView1.getParent()
                .equals(childView2.getParent());
    }

    public void triggerProgressBar(boolean b) {
        if (b) {
            this.mProgressBar.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden bar takes no space in the header.
            this.mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Disables all previous enabled buttons and image buttons
     */
    public void hideButtons() {
        hideButton();
        hideImageButton();
    }

    public void hideButton() {
        this.initializeButton();

        if (mButton != null) {
            // The listener is removed as well as the button being hidden, so a later updateButton
            // must supply a new one.
            mButton.setOnClickListener(null);
            mButton.setVisibility(View.GONE);
        }
    }

    public void hideImageButton() {
        this.initializeImageButton();

        if (mImageButton != null) {
            mImageButton.setOnClickListener(null);
            mImageButton.setVisibility(View.GONE);
        }
    }

    public void disableButton() {
        this.initializeButton();

        if (mButton != null) {
            // The disabled look comes from the theme's disabled text color; enableButton restores
            // the navigation button text color.
            mButton.setTextColor(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_text_disabled));
            mButton.setEnabled(false);
        }
    }

    public void enableButton() {
        this.initializeButton();

        if (mButton != null) {
            mButton.setTextColor(EosViewUtils.getThemeColor(mActivity, R.attr.rentero_navigation_button_text));
            mButton.setEnabled(true);
        }
    }


}
