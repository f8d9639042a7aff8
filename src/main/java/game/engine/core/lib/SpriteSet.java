package game.engine.core.lib;

import javax.microedition.lcdui.Image;

/**
 * One sprite set: the entry ids it draws, its image, its frames and its actions, read from a
 * plain text file. Lines:
 * <pre>
 * ids ID...                          entry ids this set draws
 * image NAME                         the image, from the same pack
 * frame KEY IX IY W H BX BY BW BH HX HY HW HH DX DY
 *                                    key, image region, body box, hit box, speed per tick
 * action A NEXT FRAME...             frames by their number (0 = first frame line), then NEXT
 * </pre>
 * NEXT equal to A loops the action, -1 holds its last frame. '#' starts a comment.
 */
class SpriteSet {

    /** Frame fields, in the order of a frame line. */
    static final int KEY = 0, IX = 1, IY = 2, W = 3, H = 4, BX = 5, BY = 6, BW = 7, BH = 8,
            HX = 9, HY = 10, HW = 11, HH = 12, DX = 13, DY = 14;

    int[] ids = new int[0];
    Image image;
    short[][] frames = new short[0][];
    short[][] actions = new short[0][];
    short[] next = new short[0];

    SpriteSet(String text) {
        String[] lines = MusicPlayer.lines(text);
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            if (line.indexOf('#') >= 0) {
                line = line.substring(0, line.indexOf('#'));
            }
            String[] words = MusicPlayer.words(line);
            if (words.length == 0) {
                continue;
            }
            if (words[0].equals("ids")) {
                ids = new int[words.length - 1];
                for (int k = 1; k < words.length; k++) {
                    ids[k - 1] = Integer.parseInt(words[k]);
                }
            } else if (words[0].equals("image")) {
                image = MusicPlayer.loadImage(words[1]);
            } else if (words[0].equals("frame")) {
                short[][] grown = new short[frames.length + 1][];
                System.arraycopy(frames, 0, grown, 0, frames.length);
                grown[frames.length] = numbers(words, 1);
                frames = grown;
            } else if (words[0].equals("action")) {
                int action = Integer.parseInt(words[1]);
                if (action >= actions.length) {
                    short[][] grown = new short[action + 1][];
                    System.arraycopy(actions, 0, grown, 0, actions.length);
                    actions = grown;
                    short[] grownNext = new short[action + 1];
                    System.arraycopy(next, 0, grownNext, 0, next.length);
                    next = grownNext;
                }
                next[action] = Short.parseShort(words[2]);
                actions[action] = numbers(words, 3);
            } else {
                throw new IllegalArgumentException("sprite set: " + line);
            }
        }
    }

    boolean draws(int id) {
        for (int k = 0; k < ids.length; k++) {
            if (ids[k] == id) {
                return true;
            }
        }
        return false;
    }

    /** The frames of an action, or null where the set has no such action. */
    short[] action(int action) {
        return action >= 0 && action < actions.length ? actions[action] : null;
    }

    private static short[] numbers(String[] words, int from) {
        short[] values = new short[words.length - from];
        for (int k = from; k < words.length; k++) {
            values[k - from] = Short.parseShort(words[k]);
        }
        return values;
    }
}
