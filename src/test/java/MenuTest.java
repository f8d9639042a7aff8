/*
 * Walks the menus in one emulator session, in name order, each test starting where the previous
 * one left off. The states are splash (12), main menu (3), continue list (15), options (18), help
 * (9) and about (10), and RIGHT_SOFT leads back to 3. Each check paints the menu into a Screen and
 * reads the strings and "x,y" places it recorded. Settings are also read back through GameHelper
 * to see that they were stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, as MIDAct starts them in the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Runs once for the class, leaving the game on the splash for the first test.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.toSplash();
    }

    @Test
    public void a_startShowsLogoLoadingBarAndSplashWithMusic() {
        assertTrue(Phone.canvas().logoFrame >= 80);
        assertTrue("the loading bar grew", MainCanvas.loadProgress > 0);
        Screen screen = new Screen();
        // Both paints go into one Screen, so imagePlaces index 1 is the second image recorded
        // across the two paints.
        MainCanvas.menu.paint(screen);
        MainCanvas.menu.paint(screen);
        assertTrue(screen.text().contains("按任意键继续"));
        assertEquals("18,53", screen.imagePlaces.get(1));
        assertTrue("first start: sound on", GameHelper.musicEnabled);
        assertEquals(30, GameHelper.musicVolume);
    }

    @Test
    public void b_anyKeyOpensMenuAndCursorWraps() throws Exception {
        Phone.press('7');
        assertEquals(3, MenuScreen.menuState);
        // The cursor starts on entry 0, so UP wraps to the last of six entries (5) and DOWN wraps
        // back to 0.
        Phone.press(Phone.UP);
        assertEquals(5, MainCanvas.menu.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, MainCanvas.menu.menuIndex);
        Phone.press(Phone.DOWN);
        Screen screen = new Screen();
        MainCanvas.menu.paint(screen);
        for (String entry : new String[] {"开始游戏", "继续游戏", "游戏选项", "帮      助", "关      于", "退      出"}) {
            assertTrue(entry, screen.strings.contains(entry));
        }
        assertTrue(screen.imagePlaces.contains("35,60"));
        assertTrue(screen.imagePlaces.contains("130,60"));
    }

    @Test
    public void c_continueListsSavedLevelsWithCursorOnRow() throws Exception {
        // With level 3 saved, the continue list shows a row for level 3 and none for level 4, and
        // both cursor images must share that row's y.
        GameHelper.level = 3;
        GameHelper.saveLevel();
        Phone.choose(1);
        assertEquals(15, MenuScreen.menuState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Screen screen = new Screen();
        MainCanvas.menu.paint(screen);
        assertTrue(screen.strings.contains("第  3  关"));
        assertFalse(screen.strings.contains("第  4  关"));
        // lastIndexOf picks the last drawing of the label, and its place sits at the same index in
        // stringPlaces.
        int row = screen.strings.lastIndexOf("第  3  关");
        String rowY = screen.stringPlaces.get(row).split(",")[1];
        assertTrue(screen.imagePlaces.contains("35," + rowY));
        assertTrue(screen.imagePlaces.contains("120," + rowY));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, MenuScreen.menuState);
    }

    @Test
    public void d_optionsToggleSoundAndKeepItForTheNextStart() throws Exception {
        Phone.choose(2);
        assertEquals(18, MenuScreen.menuState);
        Phone.press(Phone.SELECT);
        assertFalse(GameHelper.musicEnabled);
        Screen screen = new Screen();
        MainCanvas.menu.paint(screen);
        assertTrue(screen.strings.contains("关"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, MenuScreen.menuState);
        // The flag is forced back to true in memory, so only the stored setting can make it false
        // again on load.
        GameHelper.musicEnabled = true;
        GameHelper.loadMusicSetting();
        assertFalse("read back from MusicType", GameHelper.musicEnabled);
    }

    @Test
    public void e_helpScrollsAndAboutShows() throws Exception {
        Phone.choose(3);
        assertEquals(9, MenuScreen.menuState);
        Screen first = new Screen();
        MainCanvas.menu.paint(first);
        Screen later = new Screen();
        MainCanvas.menu.paint(later);
        assertTrue(later.text().contains("左移动"));
        // The help text scrolls between paints, so the same strings land at other places the
        // second time.
        assertNotEquals(first.stringPlaces, later.stringPlaces);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(4);
        assertEquals(10, MenuScreen.menuState);
        Screen about = new Screen();
        MainCanvas.menu.paint(about);
        assertTrue(about.strings.contains("关    于"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, MenuScreen.menuState);
    }
}
