/*
 * Header content arranged in five areas: background, left, top, bottom and right. The AREA_
 * constants are the names of these areas. The constructor fills every area with inheritance
 * content, so a new instance is never empty. Only setters that pass null can make isEmpty return
 * true.
 */
package de.rendavia.mticket.model.ticket;

@SuppressWarnings("UnusedDeclaration")
public class TicketHeaderCompilation {

    public static final String AREA_BACKGROUND = "background";
    public static final String AREA_LEFT = "left";
    public static final String AREA_TOP = "top";
    public static final String AREA_BOTTOM = "bottom";
    public static final String AREA_RIGHT = "right";

    private TicketHeaderContent background;

    private TicketHeaderContent left;

    private TicketHeaderContent top;

    private TicketHeaderContent bottom;

    private TicketHeaderContent right;

    /**
     * Each area gets its own TicketHeaderContentInheritance instance, whose type is "inherit", so
     * no getter returns null unless a setter stored null.
     */
    public TicketHeaderCompilation() {
        background = new TicketHeaderContentInheritance();
        left = new TicketHeaderContentInheritance();
        top = new TicketHeaderContentInheritance();
        bottom = new TicketHeaderContentInheritance();
        right = new TicketHeaderContentInheritance();
    }

    public TicketHeaderContent getBackground() {
        return background;
    }

    public void setBackground(TicketHeaderContent background) {
        this.background = background;
    }

    public TicketHeaderContent getLeft() {
        return left;
    }

    public void setLeft(TicketHeaderContent left) {
        this.left = left;
    }

    public TicketHeaderContent getTop() {
        return top;
    }

    public void setTop(TicketHeaderContent top) {
        this.top = top;
    }

    public TicketHeaderContent getBottom() {
        return bottom;
    }

    public void setBottom(TicketHeaderContent bottom) {
        this.bottom = bottom;
    }

    public TicketHeaderContent getRight() {
        return right;
    }

    public void setRight(TicketHeaderContent right) {
        this.right = right;
    }

    /**
     * True only when all five areas are null. An area holding inheritance content counts as set,
     * so a freshly built compilation returns false.
     */
    public boolean isEmpty() {
        boolean result = false;
        if (background == null
                && left == null
                && top == null
                && right == null
                && bottom == null) {
            result = true;
        }
        return result;
    }

}
