package game.engine.core.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads resource packs. A pack "x.MID" is a folder of the jar, opened by openResource, read entry
 * by entry and closed by closeResource. One pack is open at a time.
 */
public class MusicPlayer {

    private static String pack;
    /** Text of the last loadEffect, added by SoundPlayer to the next set it reads. */
    static String effect;

    public static void openResource(String name) {
        pack = name;
    }

    public static void closeResource() {
        pack = null;
    }

    public static Image loadImage(String name) {
        try {
            return Image.createImage(open(name));
        } catch (IOException e) {
            throw new IllegalStateException(pack + "/" + name + ": " + e.getMessage());
        }
    }

    public static void loadEffect(String name) {
        effect = readText(name);
    }

    /** Reads an entry of the open pack as UTF-8 text. */
    static String readText(String name) {
        InputStream in = open(name);
        try {
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(pack + "/" + name + ": " + e.getMessage());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** A missing pack or entry throws, and the callers' catch blocks log it. */
    private static InputStream open(String name) {
        InputStream in = pack == null ? null : MusicPlayer.class.getResourceAsStream("/" + pack + "/" + name);
        if (in == null) {
            throw new IllegalStateException("no entry " + name + " in pack " + pack);
        }
        return in;
    }

    static String[] lines(String text) {
        Vector list = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            list.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            start = end + 1;
        }
        String[] lines = new String[list.size()];
        list.copyInto(lines);
        return lines;
    }

    static String[] words(String line) {
        Vector list = new Vector();
        int k = 0;
        while (k < line.length()) {
            while (k < line.length() && line.charAt(k) <= ' ') {
                k++;
            }
            int begin = k;
            while (k < line.length() && line.charAt(k) > ' ') {
                k++;
            }
            if (k > begin) {
                list.addElement(line.substring(begin, k));
            }
        }
        String[] words = new String[list.size()];
        list.copyInto(words);
        return words;
    }
}
