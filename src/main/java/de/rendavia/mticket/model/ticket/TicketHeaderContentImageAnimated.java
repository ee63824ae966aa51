package de.rendavia.mticket.model.ticket;

@SuppressWarnings("UnusedDeclaration")
public class TicketHeaderContentImageAnimated extends TicketHeaderContentImage {

    /**
     * Kept in a field with no setter, so getType reports TYPE_ANIMATED_IMAGE.
     */
    private String type = TYPE_ANIMATED_IMAGE;

    private TicketHeaderAnimationParams animation;

    @Override
    public String getType() {
        return type;
    }

    public TicketHeaderAnimationParams getAnimation() {
        return animation;
    }

    public void setAnimation(TicketHeaderAnimationParams animation) {
        this.animation = animation;
    }

    /**
     * animation may be unset, in which case "null" is appended. Its text is appended straight after the parent's
     * "type: ..." text.
     */
    @Override
    public String toString() {
        String result = super.toString();
        return result + getAnimation();
    }
}
