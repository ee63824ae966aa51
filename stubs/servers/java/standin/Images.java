package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Plain images of the stand-in servers: solid placeholders, and digits drawn as seven-segment
 * shapes (a bare machine may have no fonts).
 */
public final class Images {

    /** Segments a..g (top, top right, bottom right, bottom, bottom left, top left, middle) per digit. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private Images() {
    }

    /** A solid image of the given size as PNG. */
    public static byte[] placeholder(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return encode(image, "png");
    }

    /** Encodes an image as "png" or "jpg". */
    public static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Draws digits and '-' with their top left corner at (x, y), each {@code height} high and half as
     * wide, in the graphics' colour; returns the x after the text.
     */
    public static int drawDigits(Graphics2D g, String text, int x, int y, int height) {
        int w = height / 2;
        int t = Math.max(2, height / 8);
        int half = height / 2;
        for (char ch : text.toCharArray()) {
            int bits = ch >= '0' && ch <= '9' ? SEGMENTS[ch - '0'] : ch == '-' ? 0x40 : 0;
            if ((bits & 0x01) != 0) g.fillRect(x, y, w, t);
            if ((bits & 0x02) != 0) g.fillRect(x + w - t, y, t, half);
            if ((bits & 0x04) != 0) g.fillRect(x + w - t, y + half, t, height - half);
            if ((bits & 0x08) != 0) g.fillRect(x, y + height - t, w, t);
            if ((bits & 0x10) != 0) g.fillRect(x, y + half, t, height - half);
            if ((bits & 0x20) != 0) g.fillRect(x, y, t, half);
            if ((bits & 0x40) != 0) g.fillRect(x, y + half - t / 2, w, t);
            x += w + t * 2;
        }
        return x;
    }
}
