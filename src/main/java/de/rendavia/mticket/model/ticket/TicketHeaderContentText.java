/*
 * Keeps one header text's settings as plain mutable fields behind getter and setter pairs, while
 * getType reports TYPE_TEXT so this content is told apart from the other header contents.
 */
package de.rendavia.mticket.model.ticket;

/**
 * A text in a header area. Without values from the template it is white, left-aligned, plain and of
 * size 16.
 */
public class TicketHeaderContentText extends TicketHeaderContent {

    /**
     * Empty rather than null until set, though setText may still store null.
     */
    private String text = "";
    private String color = "#FFFFFF";
    /**
     * Kept as given; no range is checked here.
     */
    private int size = 16;
    private boolean italic = false;
    private boolean bold = false;
    /**
     * A free string; nothing here checks it against the allowed alignments.
     */
    private String alignment = "left";

    @Override
    public String getType() {
        return TYPE_TEXT;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }
}
