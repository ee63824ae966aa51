/*
 * Abstract base for header animation parameters. Subclasses supply the type and the speed, and
 * this class keeps the switched flag and builds a summary string from all three.
 */
package de.rendavia.mticket.model.ticket;

public abstract class TicketHeaderAnimationParams {

    public static final String ANIMATION = "animation";

    public static final String ANIMATION_CIRCULAR = "circular";
    public static final String ANIMATION_LINEAR = "linear";

    /**
     * Protected so subclasses can set it directly; it starts false.
     */
    protected boolean switched = false;

    public abstract int getSpeed();

    public abstract void setSpeed(int speed);

    public abstract String getType();

    public boolean isSwitched() {
        return switched;
    }

    public void setSwitched(boolean switched) {
        this.switched = switched;
    }

    /**
     * For a subclass returning type "linear" and speed 3, the result is " ANIMATION: type: linear
     * switched: false speed: 3".
     */
    @Override
    public String toString() {
        String result = " ANIMATION: "
            + "type: " + getType();
        return result
            + " switched: " + isSwitched()
            + " speed: " + getSpeed();
    }
}
