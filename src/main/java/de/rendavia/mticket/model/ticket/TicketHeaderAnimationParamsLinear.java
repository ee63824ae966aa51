package de.rendavia.mticket.model.ticket;

/**
 * Moves an image along a line, "horizontal" or "vertical", either repeating ("repeat") or back and
 * forth ("repeat_mirrored").
 */
public class TicketHeaderAnimationParamsLinear extends TicketHeaderAnimationParams {

    private int speed = 40;
    private String direction = "horizontal";
    private String mode = "repeat";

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
        return ANIMATION_LINEAR;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
