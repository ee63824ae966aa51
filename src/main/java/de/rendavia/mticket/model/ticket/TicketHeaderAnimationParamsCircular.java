package de.rendavia.mticket.model.ticket;

/**
 * Turns an image round. The speed defaults to 90, not 0, since the view divides by it.
 */
public class TicketHeaderAnimationParamsCircular extends TicketHeaderAnimationParams {

    private int speed = 90;

    @Override
    public int getSpeed() {
        return speed;
    }

    @Override
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public String getType() {
        return ANIMATION_CIRCULAR;
    }
}
