package de.rendavia.mticket.view.ticket;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParams;
import de.rentero.mobile.android.mvv.R;

/**
 * abstract base class to create an animation view that is animated controlled by the applied animation
 * to the imageview. The position of the image drawable has to be changed by the underlying
 * animation implementation
 */
public abstract class AnimationView extends LinearLayout {
    public static final String TAG = AnimationView.class.getSimpleName();
    private final Interpolator mInterpolator;

    private Drawable mDraw;
    private LinearLayout mRootView;
    private ImageView mImage;
    private Animation mAnim;
    private TicketHeaderAnimationParams mAnimationParams;

    public AnimationView(final Context context) {
        super(context);
        // A linear interpolator keeps the speed constant, matching durations computed as distance
        // divided by speed.
        mInterpolator = new LinearInterpolator();
        init();
    }

    public AnimationView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mInterpolator = new LinearInterpolator();
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with this as parent attaches the layout and returns this view itself, so
        // mRootView is this LinearLayout and the cast holds.
        mRootView = (LinearLayout) inflater.inflate(R.layout.night_rider_layout, this);
        mImage = (ImageView) mRootView.findViewById(R.id.night_rider_img);
    }

    /**
     * Unlike View.getRootView, this returns this layout, not the top of the hierarchy; subclasses
     * measure animation distances against it.
     */
    @Override
    public ViewGroup getRootView() {
        return mRootView;
    }

    /**
     * gets the view animation params
     *
     * @return TicketHeaderAnimationParams
     */
    public TicketHeaderAnimationParams getTicketAnimationParams() {
        return mAnimationParams;
    }

    /**
     * sets the view animation params
     *
     * @param animationParams params
     */
    protected void setTicketAnimationParams(TicketHeaderAnimationParams animationParams) {
        this.mAnimationParams = animationParams;
    }

    /**
     * sets the drawable that will be rendered by the imageview and animated
     *
     * @param draw drawable
     */
    public void setDrawable(final Drawable draw) {
        this.mDraw = draw;
        getImageView().setImageDrawable(mDraw);
        // The image stays hidden until startAnimationView makes it visible.
        getImageView().setVisibility(View.INVISIBLE);
    }

    /**
     * @return the drawable previously set
     * @see #setDrawable(android.graphics.drawable.Drawable)
     */
    public Drawable getDrawable() {
        return mDraw;
    }

    /**
     * @return the imageview the animated drawable is set to
     */
    public ImageView getImageView() {
        return mImage;
    }

    /**
     * sets the so called viewanimation. In general the animation is implemented by overriding
     * the createAnimation method; on this way, the animation is automatically created and initialized.
     * An animation set here is used as it is, without applying the animation params.
     *
     * @param anim anim
     * @see #createAnimation()
     */
    public void setAnimation(final Animation anim) {
        // Overrides View.setAnimation without calling super: the animation is only stored, and
        // startAnimationView runs it on the image view, not on this view.
        this.mAnim = anim;
    }

    /**
     * returns the viewanimation; if none is set, it is created by createAnimation
     * and the animation params are applied
     *
     * @return Animation
     * @see #createAnimation()
     */
    public Animation getViewAnimation() {
        LogCat.v(TAG, "getViewAnimation()");
        // Created once and cached; later calls, including restarts after a size change, reuse the
        // shift and duration computed at creation.
        if (mAnim == null) {
            mAnim = createAnimation();
            applyAnimationParams(mAnim);
        }
        return mAnim;
    }

    /**
     * applies duration, infinite repetition and interpolator to the given animation
     *
     * @param anim animation
     */
    protected void applyAnimationParams(Animation anim) {
        if (anim != null) {
            LogCat.v(TAG, "applyAnimationParams");
            anim.setDuration(calculateAnimationDuration());
            // -1 is Animation.INFINITE, so the animation never ends on its own.
            anim.setRepeatCount(-1);
            anim.setInterpolator(getInterpolator());
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Subclasses derive shift and duration from measured sizes, so nothing starts while either
        // dimension is 0. The start is posted 200 ms later on the calling thread's looper, and
        // every non-zero size change posts another start.
        if ((w > 0 && h > 0)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogCat.v(TAG, "Handler startAnimationView postDelayed");
                    startAnimationView();
                }
            }, 200);
        }
    }

    /**
     * shows the image and (re)starts the animation on it
     */
    public void startAnimationView() {
        LogCat.v(TAG, "startAnimationView");
        getImageView().setVisibility(View.VISIBLE);
        // Clearing first lets a repeated call restart the animation from its beginning.
        getImageView().clearAnimation();
        Animation anim = getViewAnimation();
        getImageView().startAnimation(anim);
    }

    /**
     * result for this method will be applied on each animation that will be created
     *
     * @return interpolator resource
     */
    public Interpolator getInterpolator() {
        return mInterpolator;
    }

    /**
     * calculates the animation duration depending on the animation type and its relative speed
     *
     * @return long
     */
    protected abstract long calculateAnimationDuration();

    /**
     * creates the animation by the underlying animation type
     *
     * @return animation
     */
    public abstract Animation createAnimation();
}
