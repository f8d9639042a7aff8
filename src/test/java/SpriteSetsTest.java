/*
 * Loads each sprite set into a one-entity StaticLayer and paints every listed action and frame
 * into a Screen, requiring at least one image each time. Named sets and monster sets 1 to 6 are
 * both covered. A second test steps animations with animate to see which action each one hands
 * over to, and reads getKey on the player set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

import game.engine.core.lib.MapData;
import game.engine.core.lib.MusicPlayer;
import game.engine.core.lib.SoundPlayer;
import game.engine.core.lib.StaticLayer;

/** Every set the levels load holds the actions the code starts, with the frames it reads. */
public class SpriteSetsTest {

    /** Set, the id it draws, then each action the code starts with the last frame index it reads. */
    private static final Object[][] SETS = {
        {"man", 0, new int[][] {{0}, {1}, {2}, {3}, {4, 3}, {5}, {6}, {7}, {8}, {9}, {10}, {11}, {14}, {16, 14}, {18}, {19},
            {23, 12}, {24}, {25}, {26}, {27}, {28}, {29}, {30}, {31}, {32}, {33}, {34}, {35}}},
        {"door", 602, new int[][] {{0, 4}, {1, 4}, {2}, {3, 6}, {4}, {5}}},
        {"lightdoor", 610, new int[][] {{0}, {1}, {2, 13}}},
        {"yin", 601, new int[][] {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10}, {12}}},
        {"daoju", 603, new int[][] {{0}}}, {"jan", 501, new int[][] {{0}}}, {"guizi", 101, new int[][] {{0}}},
        {"l3", 301, new int[][] {{0}}}, {"l4", 401, new int[][] {{0}}}, {"light", 7, new int[][] {{0}}},
    };
    /**
     * Monster sets are checked at actions 0 to 8, frame 0 each.
     */
    private static final int[][] MONSTER = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}};

    /**
     * Starts the emulator once and builds a MapData with scroll 0,0 before any set is loaded or
     * drawn.
     */
    @BeforeClass
    public static void phone() throws Exception {
        Phone.toSplash();
        new MapData(176, 208, 16);
        MapData.setScroll(0, 0);
    }

    /**
     * Opens the set's .MID resource, plus fengyin.exp for man, and calls SoundPlayer.playFile with
     * the set's name while it is open. It then closes the resource and spawns one entity with the
     * given id at (10, 10), with every other argument zero or false.
     */
    private static StaticLayer load(String name, int id) {
        SoundPlayer.setActive(false);
        SoundPlayer.playSound(1);
        MusicPlayer.openResource(name + ".MID");
        if (name.equals("man")) {
            MusicPlayer.loadEffect("fengyin.exp");
        }
        SoundPlayer.playFile(name, 0);
        MusicPlayer.closeResource();
        StaticLayer layer = new StaticLayer(true);
        layer.spawn(10, 10, (short)id, (byte)0, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
        return layer;
    }

    private static void assertDraws(String name, StaticLayer layer, int[][] actions) {
        for (int[] action : actions) {
            // A row holds an action and an optional frame that defaults to 0, so {4, 3} draws
            // action 4 at frame 3.
            layer.setAnim(0, action[0], action.length > 1 ? action[1] : 0);
            Screen screen = new Screen();
            layer.drawEntity(screen, 0);
            assertFalse(name + " action " + action[0] + " frame " + (action.length > 1 ? action[1] : 0), screen.images.isEmpty());
        }
    }

    /**
     * Starts the action at frame 0 and animates until the action changes, giving up after 40
     * ticks. An action that never changes comes back as itself.
     */
    private static int follows(StaticLayer layer, int action) {
        layer.setAnim(0, action, 0);
        for (int tick = 0; tick < 40 && layer.getAction(0) == action; tick++) {
            layer.animate(0);
        }
        return layer.getAction(0);
    }

    @Test
    public void everySetHoldsTheActionsTheCodeStarts() {
        for (Object[] set : SETS) {
            assertDraws((String) set[0], load((String) set[0], (Integer) set[1]), (int[][]) set[2]);
        }
        for (int monster = 1; monster <= 6; monster++) {
            assertDraws("monster " + monster, load(String.valueOf(monster), monster), MONSTER);
        }
    }

    @Test
    public void thePlayersActionsFollowAsTheCodeWaitsForThem() {
        StaticLayer man = load("man", 0);
        for (int action : new int[] {3, 9, 18, 19, 23, 25, 26, 27, 33, 34, 35, 6, 8}) {
            assertEquals("action " + action + " passes to stand", 14, follows(man, action));
        }
        assertEquals(2, follows(man, 1));
        assertEquals("behind the door", 32, follows(man, 24));
        // Climbing (action 4) cycles its key 15, 16, 17, 18 and back to 15 over eight ticks.
        man.setAnim(0, 4, 0);
        for (int frame = 0; frame < 8; frame++) {
            assertEquals("ladder key", 15 + frame % 4, man.getKey(0));
            man.animate(0);
        }
        // Actions 28 to 31 each hold one key, from 15 to 18.
        for (int hold = 28; hold <= 31; hold++) {
            man.setAnim(0, hold, 0);
            assertEquals(hold - 13, man.getKey(0));
        }
        StaticLayer door = load("door", 602);
        assertEquals("a closing door seals", 3, follows(door, 1));
        assertEquals(2, follows(door, 5));
        // Action 0 is stepped by hand rather than through follows, since it never hands over:
        // after ten ticks it is still 0, with sub-state 4.
        door.setAnim(0, 0, 0);
        for (int tick = 0; tick < 10; tick++) {
            door.animate(0);
        }
        assertEquals("an opened door stays open", 0, door.getAction(0));
        assertEquals(4, door.getSubState(0));
        StaticLayer light = load("lightdoor", 610);
        assertEquals(1, follows(light, 0));
        assertEquals(2, follows(light, 1));
    }
}
