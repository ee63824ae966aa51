/*
 * Rotates the image one full turn around the center of its parent, forever, with the turn
 * direction taken from the circular params and the time per turn taken from their speed. The base
 * class builds this rotation on the first getViewAnimation call and adds the infinite repeat and
 * linear interpolator, so the params must be set before the animation starts.
 */
package de.rendavia.mticket.view.ticket;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsCircular;

/**
 * This animation view is a circular animation
 */
public class CircularAnimationView extends AnimationView {
    public static final String TAG = CircularAnimationView.class.getSimpleName();

    public CircularAnimationView(final Context context) {
        super(context);
    }

    public CircularAnimationView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The params go in first because createAnimation and calculateAnimationDuration read them and
     * dereference them when the animation is first built.
     */
    public void setAnimationAndDrawable(TicketHeaderAnimationParamsCircular params, Drawable draw) {
        setAnimationParams(params);
        setDrawable(draw);
    }

    public void setAnimationParams(TicketHeaderAnimationParamsCircular params) {
        super.setTicketAnimationParams(params);
    }

    @Override
    public TicketHeaderAnimationParamsCircular getTicketAnimationParams() {
        return (TicketHeaderAnimationParamsCircular) super.getTicketAnimationParams();
    }

    /**
     * creates a circular animation (rotation-animation)
     *
     * @return animation
     */
    @Override
    public Animation createAnimation() {
        Animation animation;

        TicketHeaderAnimationParamsCircular params = getTicketAnimationParams();

        // When switched, the rotation runs from 360 down to 0 degrees, turning the opposite way.
        if (params.isSwitched()) {
            animation = new RotateAnimation(360f, 0f, Animation.RELATIVE_TO_PARENT,
                    0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
        } else {
            animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_PARENT,
                    0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
        }

        return animation;
    }

    @Override
    protected long calculateAnimationDuration() {
        int speed = getTicketAnimationParams().getSpeed();
        // Speed is read as degrees per second: a speed of 90 gives 360000 / 90 = 4000 ms per turn,
        // and a speed of zero gives Integer.MAX_VALUE ms instead of dividing by zero.
        return speed == 0 ? Integer.MAX_VALUE : (360L * 1000) / speed;
    }
}
