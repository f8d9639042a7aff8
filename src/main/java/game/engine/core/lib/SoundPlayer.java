package game.engine.core.lib;

/**
 * The sprite sets of the running game, one per slot. Slot 0 holds the player's set.
 */
public class SoundPlayer {

    static SpriteSet[] sets = new SpriteSet[0];
    private static boolean keepPlayer;

    /** Makes room for n sets; the player's set in slot 0 stays only while setActive(true). */
    public static void playSound(int n) {
        SpriteSet[] room = new SpriteSet[n];
        if (keepPlayer && sets.length > 0) {
            room[0] = sets[0];
        }
        sets = room;
    }

    public static void setActive(boolean keep) {
        keepPlayer = keep;
    }

    /** Reads set "name" from the open pack into a slot, with the actions of a preceding loadEffect. */
    public static void playFile(String name, int slot) {
        String text = MusicPlayer.readText(name + ".spr");
        if (MusicPlayer.effect != null) {
            text = text + "\n" + MusicPlayer.effect;
            MusicPlayer.effect = null;
        }
        sets[slot] = new SpriteSet(text);
    }

    /** The set that draws an entry id, or null. */
    static SpriteSet find(int id) {
        for (int k = 0; k < sets.length; k++) {
            if (sets[k] != null && sets[k].draws(id)) {
                return sets[k];
            }
        }
        return null;
    }
}
