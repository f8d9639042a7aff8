/*
 * Records each string and image drawn, with its "x,y" as text in parallel lists. Every overridden
 * call is also forwarded to the Graphics of a real 176 by 208 offscreen image, so painting code
 * runs as it would on the device. Tests then search the strings, images and places, or the joined
 * text.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A 176x208 offscreen screen that keeps the strings and images drawn on it, so a test can see
 * what a paint showed.
 */
public class Screen extends Graphics {

    /**
     * All overridden drawing and state calls go here; calls not overridden fall to the base
     * Graphics class.
     */
    private final Graphics real = Image.createImage(176, 208).getGraphics();
    public final List<String> strings = new ArrayList<String>();
    /** "x,y" of each string, in the order of strings. */
    public final List<String> stringPlaces = new ArrayList<String>();
    public final List<Image> images = new ArrayList<Image>();
    /** "x,y" of each image, in the order of images. */
    public final List<String> imagePlaces = new ArrayList<String>();

    public void drawString(String s, int x, int y, int anchor) {
        strings.add(s);
        stringPlaces.add(x + "," + y);
        real.drawString(s, x, y, anchor);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        images.add(img);
        imagePlaces.add(x + "," + y);
        real.drawImage(img, x, y, anchor);
    }

    /**
     * Joins strings with no separator, so a contains check can match text split across two draws.
     */
    public String text() {
        StringBuilder all = new StringBuilder();
        for (String s : strings) {
            all.append(s);
        }
        return all.toString();
    }

    /**
     * Records the whole source image and the destination point, not the region; no record keeps
     * the anchor.
     */
    public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
        images.add(img);
        imagePlaces.add(x + "," + y);
        real.drawRegion(img, sx, sy, w, h, t, x, y, anchor);
    }

    public void setClip(int x, int y, int w, int h) {
        real.setClip(x, y, w, h);
    }

    public void setColor(int r, int g, int b) {
        real.setColor(r, g, b);
    }

    public void setColor(int rgb) {
        real.setColor(rgb);
    }

    public void setFont(Font font) {
        real.setFont(font);
    }

    public void fillRect(int x, int y, int w, int h) {
        real.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        real.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        real.drawLine(x1, y1, x2, y2);
    }

    public void drawArc(int x, int y, int w, int h, int start, int arc) {
        real.drawArc(x, y, w, h, start, arc);
    }
}
