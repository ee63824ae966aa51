package de.rendavia.mticket.view.ticket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsLinear;

/**
 * Note that this is a linear animation of the imageview views via TranslateAnimation
 */
public class LinearAnimationView extends AnimationView implements Animation.AnimationListener {

    private static final String TAG = LinearAnimationView.class.getSimpleName();
    private static final String DIRECTION_HORIZONTAL = "horizontal";

    private Drawable mDrawOriginal;
    private Drawable mDrawMirrored;
    private boolean start_postion = true;

    public LinearAnimationView(Context context) {
        super(context);
    }

    public LinearAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationAndDrawable(TicketHeaderAnimationParamsLinear params, Drawable draw) {
        setAnimationParams(params);
        setDrawable(draw);
    }

    public void setAnimationParams(TicketHeaderAnimationParamsLinear params) {
        super.setTicketAnimationParams(params);
    }

    @Override
    public TicketHeaderAnimationParamsLinear getTicketAnimationParams() {
        return (TicketHeaderAnimationParamsLinear) super.getTicketAnimationParams();
    }

    /**
     * sets the repeat mode (restart or reverse) and registers this view as animation listener
     *
     * @param anim animation
     */
    @Override
    protected void applyAnimationParams(Animation anim) {
        super.applyAnimationParams(anim);

        LogCat.v(TAG, "applyAnimationParams");
        // Only "repeat" restarts from the start; every other mode, including "repeat_mirrored",
        // plays back and forth. A null mode throws here.
        if (getTicketAnimationParams().getMode().equals("repeat"))
            anim.setRepeatMode(Animation.RESTART);
        else
            anim.setRepeatMode(Animation.REVERSE);
        // Needed so onAnimationRepeat can swap in the mirrored drawable.
        anim.setAnimationListener(this);
    }

    /**
     * creates a translation animation, that lets the drawable (here a ImageView) run along
     * the containing ViewGroup
     *
     * @return returns the proposed animation type
     */
    @Override
    public Animation createAnimation() {
        // scaleDrawable must run before getMinAnimationPercent, which reads the scaled drawable's
        // size; the scaled drawable replaces the image's drawable.
        LogCat.v(TAG, "createAnimation()");
        Animation animation;
        // needed to adjust the drawable to the parent's orientation
        scaleDrawable();

        // the animation starts with the drawable completely outside of the parent
        final float ANIM_MIN_SHIFT_PERC = getMinAnimationPercent();
        final float ANIM_MAX_SHIFT_PERC = getMaxAnimationPercent();

        // before this new animation is created,
        // the drawable has been scaled and we now know the height of the drawable
        // the new height is the 'width' of the horizontal animation, else the height (unchanged)


        if (getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL)) {
            if (getTicketAnimationParams().isSwitched()) {
                // right-to-left animation (horizontal)
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, ANIM_MAX_SHIFT_PERC,
                        Animation.RELATIVE_TO_PARENT, ANIM_MIN_SHIFT_PERC,
                        Animation.RELATIVE_TO_PARENT, 0,
                        Animation.RELATIVE_TO_PARENT, 0);
            } else {
                // left-to-right animation (horizontal)
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, ANIM_MIN_SHIFT_PERC,
                        Animation.RELATIVE_TO_PARENT, ANIM_MAX_SHIFT_PERC,
                        Animation.RELATIVE_TO_PARENT, 0,
                        Animation.RELATIVE_TO_PARENT, 0);
            }
        }
        // not horizontal? ... we use vertical mode here
        else {
            if (getTicketAnimationParams().isSwitched()) {
                // bottom-to-top animation (vertical)
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, 0,
                        Animation.RELATIVE_TO_PARENT, 0,
                        Animation.RELATIVE_TO_PARENT, ANIM_MAX_SHIFT_PERC,
                        Animation.RELATIVE_TO_PARENT, ANIM_MIN_SHIFT_PERC);
            } else {
                // top-to-bottom animation (vertical)
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, 0,
                        Animation.RELATIVE_TO_PARENT, 0,
                        Animation.RELATIVE_TO_PARENT, ANIM_MIN_SHIFT_PERC,
                        Animation.RELATIVE_TO_PARENT, ANIM_MAX_SHIFT_PERC);
            }
        }
        return animation;
    }


    private float getMaxAnimationPercent() {
        return 1.0f;
    }

    private float getMinAnimationPercent() {
        float root_size = getDecisiveViewSize(getRootView());
        float image_size = getDecisiveDrawableSize(getImageView().getDrawable());

        // Negative so the image starts fully outside the parent: root 1000 px and image 250 px
        // give -0.25, and the run ends at 1.0, just past the far edge. With no drawable the result
        // is 0.
        return 0.0f - (image_size / root_size);
    }

    /**
     * calculates the animation duration.
     *
     * @return long
     */
    @Override
    protected long calculateAnimationDuration() {
        // for the remaining need of distance to travel, the path length is needed
        // this depends if the direction is horizontal or vertical mode
        float distance = getDecisiveViewSize(getRootView());
        // get the animationSpeed in dip: pixel/sec.
        float speed = EosViewUtils.convertPixToDip(getTicketAnimationParams().getSpeed(), getContext());

        // set duration to show the whole calculated path (time = pathSize / speed)
        LogCat.v(TAG, "getAnimationDuration() distance: " + distance + " Pixel   => dip: ");

        // Speed must be non-zero: a zero speed gives an infinite quotient, and the int cast below
        // turns it into Integer.MAX_VALUE ms.
        final float dif = distance / speed;
        LogCat.v(TAG, "getAnimationDuration() dif: " + dif);

        // Example: distance 1080 px and converted speed 540 give 2.0 s, stored as 2000 ms;
        // fractions of a millisecond are truncated.
        final int calculated_duration = (int) (dif * 1000);
        LogCat.v(TAG, "getAnimationDuration() calculated Duration: " + calculated_duration);

        return calculated_duration;

    }

    /**
     * depending on the set animation mode, this gets you the width or the height
     * of the given view
     *
     * @param v view
     * @return int
     */
    @SuppressWarnings("SameParameterValue")
    private int getDecisiveViewSize(View v) {
        int size;
        // Any direction other than "horizontal" is treated as vertical, matching createAnimation.
        if (getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL)) {
            size = v.getWidth();
        } else {
            size = v.getHeight();
        }

        return size;
    }

    /**
     * depending on the set animation mode, this gets you the intrinsic width or height
     * of the given drawable
     *
     * @param d drawable
     * @return int, 0 if the drawable is null
     */
    private int getDecisiveDrawableSize(Drawable d) {
        if (d == null) return 0;

        if (getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL)) {
            return d.getIntrinsicWidth();
        } else {
            return d.getIntrinsicHeight();
        }
    }

    /**
     * scales the drawable to the full extent of the surrounding view
     */
    private void scaleDrawable() {
        LogCat.v(TAG, "scaleDrawable()");
        int height;
        int width;
        Drawable d = getImageView().getDrawable();

        if (d != null) {
            // Ratio of the source image
            final float ratio = ((float) d.getIntrinsicWidth()) / d.getIntrinsicHeight();

            // Update height or width depending on the ratio
            if (getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL)) {
                // Horizontal keeps this view's height and derives the width from the aspect ratio:
                // a 200x100 image in a 300 px tall view becomes 600x300. Vertical keeps the width
                // instead.
                height = getHeight();
                // Update the width based on the height to improve quality
                width = (int) (height * ratio);
            } else {
                // Possible precision loss here
                // Update the height based on the width to improve quality
                width = getWidth();
                height = (int) (width / ratio);
            }

            // Skips scaling while the view is unmeasured or the result would be empty;
            // createScaledBitmap rejects non-positive sizes.
            if ((height > 0) && (width > 0)) {
                LogCat.v(TAG, "scaleDrawable() new Size: " + width + " x " + height + " Pixel (WxH)");
                // Only BitmapDrawables can be scaled; any other drawable type throws
                // ClassCastException here.
                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                BitmapDrawable bmpDrawable = new BitmapDrawable(this.getResources(), newBitmap);
                setDrawable(bmpDrawable);
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        // With an infinite repeat count the animation never reaches its end by itself.
        LogCat.v(TAG, " onAnimationEnd");
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
        if (getTicketAnimationParams().getMode().equals("repeat_mirrored")) {
            LogCat.v(TAG, " onAnimationRepeat mirroring now");
            // The mirror is built once, from the drawable in use at the first repeat, which is
            // already scaled.
            if (mDrawOriginal == null && mDrawMirrored == null) {
                createMirroredDrawable();
            }
            // Toggles on every repeat, so the first repeat shows the mirror, the next the
            // original, and so on.
            start_postion = !start_postion;
            if (start_postion) {
                setDrawable(mDrawOriginal);
            } else {
                setDrawable(mDrawMirrored);
            }
        }
    }

    @Override
    public void onAnimationStart(Animation arg0) {
        LogCat.v(TAG, " onAnimationStart");
    }

    /**
     * create mirrored image to move them over the ticket, if they have been left the border
     */
    private void createMirroredDrawable() {
        mDrawOriginal = getDrawable();
        Bitmap bitmap = drawableToBitmap(getDrawable());
        Bitmap dest = null;

        Matrix m = new Matrix();

        if (getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL)) {
            // Flips along the axis of travel: horizontal mirrors left-right, vertical mirrors
            // top-bottom.
            m.preScale(-1, 1);
        } else {
            m.preScale(1, -1);
        }
        dest = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        mDrawMirrored = new BitmapDrawable(getResources(), dest);
    }

    /**
     * @param drawable drawable
     * @return Bitmap
     **/
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        // Drawables without an intrinsic size report -1, which createBitmap rejects, so such
        // drawables cannot be mirrored.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // any other drawable is rendered onto a new bitmap of its intrinsic size
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }
}
