/*
 * Before every test, fills sprite slots 0 and 1 from the man and jan packs, with the fengyin.exp
 * actions added to man's set. It also sets a 176 by 208 view of 16-pixel tiles at scroll 0, and
 * spawns one entry of id 0 in action 3 at 40,50. The tests then check how actions follow each
 * other, how frame speeds move an entry, an NpcMover's draw tick, which slots playSound keeps, and
 * the error for a missing pack entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import game.engine.core.lib.MapData;
import game.engine.core.lib.MusicPlayer;
import game.engine.core.lib.SoundPlayer;
import game.engine.core.lib.StaticLayer;

/** Packs, sprite sets and layers, with the game's own sets. */
public class LayerTest {

    private StaticLayer layer;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.toSplash();
    }

    @Before
    public void loadSets() {
        // setActive(false) first, so playSound(2) also drops any player set a previous test left
        // in slot 0 and both slots start empty.
        SoundPlayer.setActive(false);
        SoundPlayer.playSound(2);
        MusicPlayer.openResource("man.MID");
        // Must come before playFile: playFile appends this text to the next set it reads and then
        // clears it, so man gets these actions and jan does not.
        MusicPlayer.loadEffect("fengyin.exp");
        SoundPlayer.playFile("man", 0);
        MusicPlayer.closeResource();
        MusicPlayer.openResource("jan.MID");
        SoundPlayer.playFile("jan", 1);
        MusicPlayer.closeResource();
        new MapData(176, 208, 16);
        MapData.setScroll(0, 0);
        layer = new StaticLayer(true);
        // SoundPlayer.find gives the first slot whose ids include 0, which is man's set in slot 0.
        layer.spawn(40, 50, (short)0, (byte)0, (byte)3, false, (byte)0, (byte)0, (byte)0, (byte)0);
    }

    @Test
    public void anActionRunsItsFramesThenTheActionThatFollows() {
        // Action 3 runs two frames: the second animate passes its end and starts the set's NEXT,
        // 14, at frame 0.
        assertEquals(3, layer.getAction(0));
        layer.animate(0);
        assertEquals(1, layer.getSubState(0));
        layer.animate(0);
        assertEquals("landing passes to stand", 14, layer.getAction(0));
        assertEquals(0, layer.getSubState(0));

        // Keys 32 to 37 show one frame per step; after six steps the index is 6 with key 38, so
        // action 16 has a seventh frame.
        layer.setAnim(0, 16, 0);
        for (int frame = 0; frame < 6; frame++) {
            assertEquals(32 + frame, layer.getKey(0));
            layer.animate(0);
        }
        assertEquals(6, layer.getSubState(0));
        assertEquals(38, layer.getKey(0));

        layer.setAnim(0, 25, 0);
        // setPose has to follow setAnim, because setAnimation overwrites next with the set's own
        // value.
        layer.setPose(0, (byte)2);
        for (int frame = 0; frame < 4; frame++) {
            // Action 25 ends within these four steps, so it has at most four frames.
            layer.animate(0);
        }
        assertEquals("setPose names what follows", 2, layer.getAction(0));
        layer.animate(0);
        assertEquals("a looping action stays", 2, layer.getAction(0));

        // Starting at frame 12, one step passes the end of action 23, so it has at most 13 frames.
        layer.setAnim(0, 23, 12);
        layer.animate(0);
        assertEquals("the seal actions of fengyin.exp", 14, layer.getAction(0));
    }

    @Test
    public void speedsMoveTheEntryAndFlipWithFacing() {
        layer.setAnim(0, 0, 0);
        // Frame 0 of action 0 has DX 4, so x goes from 40 to 44.
        layer.updateFrame(0);
        assertEquals(44, layer.getX(0));
        layer.setFacing(0, true);
        // Facing left negates DX, and the next update brings x back from 44 to 40.
        assertEquals(-4, layer.getHorizontalSpeed(0));
        layer.updateFrame(0);
        assertEquals(40, layer.getX(0));
        layer.setAnim(0, 1, 0);
        // Still facing left, action 1 moves x from 40 to 38 and y from 50 to 42, so its frame has
        // DX 2 and DY -8.
        layer.updateFrame(0);
        assertEquals(38, layer.getX(0));
        assertEquals(42, layer.getY(0));
        assertEquals(14, layer.getWidth(0));
        assertEquals(26, layer.getHeight(0));
        layer.setAnim(0, 27, 0);
        assertEquals("the blood mist reaches out", 94, layer.getHitWidth(0));
    }

    @Test
    public void drawMovesAnNpcMoversEntriesThroughItsOwnRules() {
        NpcMover mover = new NpcMover(true);
        // Adds two dead entries and marks them as reserved, so the spawn reuses entry 0 instead of
        // appending.
        mover.setPriority(2);
        mover.spawn(30, 40, (short)501, (byte)0, (byte)0, true, (byte)0, (byte)0, (byte)0, (byte)0);
        assertEquals("spawn fills a reserved entry first", 2, mover.getCount());
        // draw ticks live entries only, so entry 1 stays dead and is never moved or drawn.
        mover.draw(new Screen());
        assertFalse("501 always turns right", mover.isFacingLeft(0));
        assertEquals("the spawn point is kept", 30, mover.getData(0)[2]);
        assertTrue(mover.isDead(1));
        assertTrue(mover.isActive(0));
        // With scroll 0, screen x equals world x, and 400 is past the 176-pixel view width.
        mover.setPosition(0, 400, 40);
        assertFalse("outside the view", mover.isActive(0));
    }

    @Test
    public void thePlayersSetStaysOnlyWhileActive() {
        SoundPlayer.setActive(true);
        // keepPlayer is true, so slot 0 survives the resize and the spawn at index 1 finds man's
        // set.
        SoundPlayer.playSound(11);
        layer.spawn(0, 0, (short)0, (byte)0, (byte)14, false, (byte)0, (byte)0, (byte)0, (byte)0);
        assertEquals(14, layer.getWidth(1));
        SoundPlayer.setActive(false);
        // Now every slot is emptied, the spawn at index 2 gets no set, and field answers 0.
        SoundPlayer.playSound(11);
        layer.spawn(0, 0, (short)0, (byte)0, (byte)14, false, (byte)0, (byte)0, (byte)0, (byte)0);
        assertEquals(0, layer.getWidth(2));
    }

    @Test
    public void aMissingEntryThrowsAnExceptionForTheCallersCatch() {
        MusicPlayer.openResource("menu.MID");
        try {
            // open throws IllegalStateException, and its message names the entry.
            MusicPlayer.loadImage("nothere.png");
            fail("read a missing entry");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("nothere.png"));
        } finally {
            // Resets pack to null so the open pack does not carry into the next test.
            MusicPlayer.closeResource();
        }
    }
}
