/*
 * Renders a ticket header as five areas (background, left, top, bottom and right), each filled
 * with a view built from one slot of the active compilation. configure stores the ticket and
 * template and creates a TicketHeaderCompilationMerger. infalteAreaViews asks the merger for the
 * current compilation and swaps each area's child; the activity calls it again on each timer tick
 * so the header follows the ticket's state. createView maps each content type to a view: text,
 * solid color, gradient, analog clock, still image or animated image. Images come from the
 * template's map of Base64 strings, and a missing or unreadable image is replaced by a fallback
 * drawable.
 */
package de.rendavia.mticket.ticket;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.model.ticket.BaseTicketTemplate;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsCircular;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsLinear;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderContent;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnalogClock;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImageAnimated;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;
import de.rendavia.mticket.view.clock.RenteroTicketClock;
import de.rendavia.mticket.view.ticket.AnimationView;
import de.rendavia.mticket.view.ticket.CircularAnimationView;
import de.rendavia.mticket.view.ticket.LinearAnimationView;
import de.rendavia.ticketkauf.helper.Base64;
import de.rentero.mobile.android.mvv.R;

import java.io.ByteArrayInputStream;

public class TicketHeaderView extends RelativeLayout {

    private static final String TAG = TicketHeaderView.class.getSimpleName();

    /**
     * Inflating with this view as root and attachToRoot true returns the root, so this refers to
     * the view itself; the area ids are looked up under it.
     */
    private RelativeLayout mHeaderView;
    private TicketHeaderCompilationMerger mCompilationMerger;

    private BaseTicket mTicket;
    private BaseTicketTemplate mTemplate;

    public TicketHeaderView(Context context) {
        super(context);
        setup();
    }

    public TicketHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * For headers built in code; configure must follow setup because the area containers have to
     * exist first.
     */
    public TicketHeaderView(Context context, BaseTicket ticket, BaseTicketTemplate template) {
        super(context);
        setup();
        configure(ticket, template);
    }

    private void setup() {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHeaderView = (RelativeLayout) li.inflate(R.layout.rentero_ticket_header, this, true);
    }

    /**
     * Must run before infalteAreaViews, which relies on the merger created here.
     */
    public void configure(BaseTicket ticket, BaseTicketTemplate template) {
        mTicket = ticket;
        mTemplate = template;

        mCompilationMerger = new TicketHeaderCompilationMerger(getContext(), mTicket, mTemplate);

        infalteAreaViews();
    }

    /**
     * Can be called repeatedly: each call recomputes the compilation from the ticket's state at
     * that moment and replaces the contents of the areas.
     */
    public void infalteAreaViews() {
        TicketHeaderCompilation compilation = mCompilationMerger.getActiveComilation();

        addChildToHeaderArea(R.id.rentero_ticket_header_background, createView(compilation.getBackground()));

        addChildToHeaderArea(R.id.rentero_ticket_header_left, createView(compilation.getLeft()));
        addChildToHeaderArea(R.id.rentero_ticket_header_top, createView(compilation.getTop()));
        addChildToHeaderArea(R.id.rentero_ticket_header_buttom, createView(compilation.getBottom()));
        addChildToHeaderArea(R.id.rentero_ticket_header_right, createView(compilation.getRight()));
    }

    /**
     * The old child is removed before the new one is added, so repeated calls replace views rather
     * than stacking them. A null child, which createView returns for unhandled content, leaves the
     * area as it was and is only logged; an unknown area id is ignored.
     */
    private void addChildToHeaderArea(int area_id, View child) {
        ViewGroup area = (ViewGroup) mHeaderView.findViewById(area_id);

        if (area != null && child != null) {
            area.removeAllViews();

            // The child fills its area in both directions.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            child.setLayoutParams(params);

            area.addView(child);
        } else if (child == null) {
            String name = getResources().getResourceName(area_id);
            LogCat.v(TAG, "addChildToHeaderArea() child of area " + name + " is null!");
        }
    }

    /**
     * The animated subtype is checked inside the image branch, so an animated image never reaches
     * createImageView. Null and any other content type yield null.
     */
    public View createView(TicketHeaderContent content) {

        View result;
        if (content instanceof TicketHeaderContentText) {
            result = createTextView((TicketHeaderContentText) content);
        } else if (content instanceof TicketHeaderContentColor) {
            result = createColorView((TicketHeaderContentColor) content);
        } else if (content instanceof TicketHeaderContentGradient) {
            result = createGradientView((TicketHeaderContentGradient) content);
        } else if (content instanceof TicketHeaderContentAnalogClock) {
            result = createAnalogClockView((TicketHeaderContentAnalogClock) content);
        } else if (content instanceof TicketHeaderContentImage) {
            if (content instanceof TicketHeaderContentImageAnimated) {
                result = createAnimatedImageView((TicketHeaderContentImageAnimated) content);
            } else {
                result = createImageView((TicketHeaderContentImage) content);
            }
        } else {
            result = null;
        }

        return result;
    }

    private TextView createTextView(TicketHeaderContentText content) {
        LogCat.v(TAG, "createTextView " + content.toString());
        TextView tv = new TextView(getContext());
        tv.setText(content.getText());
        tv.setTextColor(EosViewUtils.parseColor(content.getColor()));
        tv.setTextSize(content.getSize());
        // The three checks run in order and each setTypeface replaces the style set before it, so
        // text that is both bold and italic ends as BOLD_ITALIC after the last check.
        if (content.isBold()) {
            tv.setTypeface(null, Typeface.BOLD);
        }
        if (content.isItalic()) {
            tv.setTypeface(null, Typeface.ITALIC);
        }
        if (content.isBold() && content.isItalic()) {
            tv.setTypeface(null, Typeface.BOLD_ITALIC);

        }
        // Alignment ignores case: "center" centers horizontally, "right" aligns right, and any
        // other value aligns left.
        if (content.getAlignment().equalsIgnoreCase("center")) {
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        } else if (content.getAlignment().equalsIgnoreCase("right")) {
            tv.setGravity(Gravity.RIGHT);
        } else {
            tv.setGravity(Gravity.LEFT);
        }

        return tv;
    }

    private View createColorView(TicketHeaderContentColor content) {
        LogCat.v(TAG, "createColorView " + content.toString());
        View result = new View(getContext());
        result.setBackgroundColor(EosViewUtils.parseColor(content.getColor()));
        return result;
    }

    private View createGradientView(TicketHeaderContentGradient content) {
        LogCat.v(TAG, "createGradientView " + content.toString());
        View result = new View(getContext());
        GradientDrawable.Orientation orientation;

        // Only "horizontal", in any case, gives a left-to-right gradient; every other direction
        // runs top to bottom.
        if (content.getDirection().equalsIgnoreCase("horizontal")) {
            orientation = GradientDrawable.Orientation.LEFT_RIGHT;
        } else {
            orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        }
        // Colors keep their list order, so a horizontal gradient with two entries starts at the
        // left edge with the first and ends at the right with the second.
        int[] colors = new int[content.getColors().size()];
        for (int i = 0; i < content.getColors().size(); i++) {
            colors[i] = EosViewUtils.parseColor((String) content.getColors().get(i));
        }

        GradientDrawable background = new GradientDrawable(orientation, colors);

        result.setBackgroundDrawable(background);

        return result;
    }

    private RenteroTicketClock createAnalogClockView(TicketHeaderContentAnalogClock content) {
        LogCat.v(TAG, "createAnalogClockView " + content.toString());
        RenteroTicketClock result;
        // The clock draws in the content's parsed color, which is white in the fallback header and
        // red in its warn state.
        result = new RenteroTicketClock(getContext(), EosViewUtils.parseColor(content.getColor()));
        return result;
    }

    public ImageView createImageView(TicketHeaderContentImage content) {

        LogCat.v(TAG, "createImageView " + content.toString());
        ImageView result = new ImageView(getContext());
        result.setImageDrawable(getDrawable(content.getKey()));
        // CENTER_CROP fills the area while keeping the image's aspect ratio, cropping whatever
        // overflows.
        result.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return result;
    }

    public AnimationView createAnimatedImageView(TicketHeaderContentImageAnimated content) {

        LogCat.v(TAG, "createAnimatedImageView " + content.toString());

        AnimationView result;

        Drawable draw = getDrawable(content.getKey());

        // Linear animation parameters get a LinearAnimationView; any other parameters are cast to
        // the circular type.
        if (content.getAnimation() instanceof TicketHeaderAnimationParamsLinear) {
            result = new LinearAnimationView(getContext());
            ((LinearAnimationView) result).setAnimationAndDrawable((TicketHeaderAnimationParamsLinear) content.getAnimation(), draw);
        } else {
            result = new CircularAnimationView(getContext());
            ((CircularAnimationView) result).setAnimationAndDrawable((TicketHeaderAnimationParamsCircular) content.getAnimation(), draw);
        }

        return result;
    }

    /**
     * Looks the key up in the template's image map; a missing key logs a formatted error naming
     * the key and returns the fallback pixel, so the image view still gets a drawable.
     */
    private Drawable getDrawable(String key) {
        Drawable result;
        if (mTemplate.getImages().containsKey(key)) {
            String base64 = (String) mTemplate.getImages().get(key);
            result = convertBase64ToDrawable(base64);
        } else {
            String msg = String.format(getResources().getString(R.string.error_ticket_header_image_not_found), key);
            LogCat.e(TAG, msg);
            result = getResources().getDrawable(R.drawable.fallback_pixel);
        }
        return result;
    }

    /**
     * Decodes the Base64 text to bytes and builds a bitmap from them; when the bytes do not form
     * an image the bitmap is null, and that case and any exception both return the fallback pixel.
     */
    private Drawable convertBase64ToDrawable(String image) {
        BitmapDrawable result;

        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(image));
            result = new BitmapDrawable(inputStream);
            if (result.getBitmap() == null) {
                result = (BitmapDrawable) getResources().getDrawable(R.drawable.fallback_pixel);
            }
        } catch (Exception e) {
            LogCat.stackTrace(TAG, e.getMessage(), e);
            result = (BitmapDrawable) getResources().getDrawable(R.drawable.fallback_pixel);
        }

        return result;
    }

}
