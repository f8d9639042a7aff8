/*
 * Checks MapData's cell lookups, view clamping, object loading and load failure against small test
 * files. Each test gets a fresh MapData with a 176 by 208 view and 16-pixel tiles, and test.MID is
 * opened through MusicPlayer first. The scroll test opens level1.MID itself before loading
 * level1.map. Lookups and scrolling are static calls, so they read the map the last load left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import game.engine.core.lib.MapData;
import game.engine.core.lib.MusicPlayer;
import game.engine.core.lib.StaticLayer;

public class MapDataTest {

    private MapData map;

    @Before
    public void openTestPack() {
        map = new MapData(176, 208, 16);
        MusicPlayer.openResource("test.MID");
    }

    @Test
    public void cellsComeBackAtTheirWorldPointsAndOutsideIsSolid() {
        // Points map to cells by dividing by 16, so (40, 8) is column 2, row 0 and (32, 40) is
        // column 2, row 2. The outside checks hold the map to at most 5 columns by 3 rows, and any
        // point past an edge reads as cell 1.
        map.loadMapData("test.map");
        assertEquals(0, MapData.getCell(5, 5));
        assertEquals(1, MapData.getCell(16, 0));
        assertEquals(1, MapData.getCell(31, 15));
        assertEquals(3, MapData.getCell(40, 8));
        assertEquals(4, MapData.getCell(63, 15));
        assertEquals("row 1: one cell, then free", 0, MapData.getCell(20, 20));
        assertEquals(1, MapData.getCell(0, 16));
        assertEquals(3, MapData.getCell(32, 40));
        assertEquals("right of the map", 1, MapData.getCell(80, 0));
        assertEquals("below the map", 1, MapData.getCell(0, 48));
        assertEquals("left of the map", 1, MapData.getCell(-1, 0));
        // Tile indexes truncate: 47 / 16 is 2 and 48 / 16 is 3.
        assertEquals(2, MapData.toTileX(47));
        assertEquals(3, MapData.toTileY(48));
    }

    @Test
    public void theViewStaysInsideTheMapAtBothEnds() {
        MusicPlayer.openResource("level1.MID");
        map.loadMapData("level1.map");
        // Negative scrolls clamp to the top left, so world 0 stays at screen 0 even when scrolled
        // further back.
        MapData.setScroll(-40, -40);
        assertEquals(0, MapData.toScreenX(0));
        assertEquals(0, MapData.toScreenY(0));
        MapData.scrollY(-10);
        MapData.scrollBy(-10);
        assertEquals(0, MapData.toScreenX(0));
        assertEquals(0, MapData.toScreenY(0));
        // As the asserts read, scrollY(30) moves the horizontal offset and scrollBy(20) moves the
        // vertical one.
        MapData.scrollY(30);
        MapData.scrollBy(20);
        assertEquals(-30, MapData.toScreenX(0));
        assertEquals(-20, MapData.toScreenY(0));
        // A huge scroll clamps at the far edges. level1 is 224 by 25 tiles, so world x 3584 draws
        // at screen x 176 and world y 400 draws at screen y 208, and scrolling on by 10 keeps both
        // there.
        MapData.setScroll(100000, 100000);
        assertEquals("right edge", 176, MapData.toScreenX(224 * 16));
        assertEquals("bottom edge", 208, MapData.toScreenY(25 * 16));
        MapData.scrollY(10);
        MapData.scrollBy(10);
        assertEquals(176, MapData.toScreenX(224 * 16));
        assertEquals(208, MapData.toScreenY(25 * 16));
    }

    @Test
    public void objectsGoToTheirLayersMonstersInXOrder() {
        StaticLayer npc = new StaticLayer(true);
        StaticLayer monsters = new StaticLayer(true);
        StaticLayer statics = new StaticLayer(false);
        // One object file fills three layers: one NPC, two monsters and one static, with the
        // monster of id 1 at x 50 first.
        map.loadObjects("test.obl", npc, monsters, statics);
        assertEquals(1, npc.getCount());
        assertEquals(602, npc.getId(0));
        assertEquals(2, npc.getAction(0));
        assertTrue(npc.isFacingLeft(0));
        assertEquals(100, npc.getX(0));
        assertEquals(20, npc.getY(0));
        assertEquals(2, monsters.getCount());
        assertEquals(1, monsters.getId(0));
        assertEquals(3, monsters.getKind(0));
        assertEquals(50, monsters.getX(0));
        assertEquals(44, monsters.getY(0));
        assertEquals(2, monsters.getId(1));
        assertFalse(monsters.isFacingLeft(1));
        assertEquals(6, monsters.getAction(1));
        assertEquals("data slot 0", 7, monsters.getData(1)[0]);
        assertEquals(1, statics.getCount());
        assertEquals(501, statics.getId(0));
    }

    @Test
    public void aMissingMapThrowsAnExceptionForLoadGamesCatch() {
        // The load must throw rather than return quietly, and the message must name the file.
        try {
            map.loadMap("nothere.map");
            fail("loaded a missing map");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("nothere.map"));
        }
    }
}
