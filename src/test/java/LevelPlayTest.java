/*
 * Runs one game session across its tests, which must go in name order because each test starts
 * from the state the previous one left. The session saves level 4 and continues it from the menu.
 * It then checks the HUD, items, monster behaviour, a failed seal, the pause menu, saving and
 * loading, death and game over, and ends with quitting the tutorial and starting level 1. Phone
 * presses keys and waits on conditions while the game runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.engine.core.lib.MapData;

/** Play on level 4, reached through "继续游戏"; last, the pause menu's quit from the tutorial. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {

    /**
     * The running player screen; f and later reassign it from MainCanvas.player after a load.
     */
    private static PlayScreen p;

    @BeforeClass
    public static void continueOnLevelFour() throws Exception {
        Phone.toSplash();
        GameHelper.level = 4;
        // Stores level 4 as the saved level, so the continue entry starts on it.
        GameHelper.saveLevel();
        Phone.press(Phone.SELECT);
        Phone.choose(1);
        for (int row = 0; row < 3; row++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        // gameState 4 is also the state e waits for on resuming play.
        Phone.waitFor("level 4", () -> GameHelper.level == 4 && MainCanvas.gameState == 4 && !MainCanvas.loading);
        p = MainCanvas.player;
        // Read through reflection as a Short; the tests act only once the fade reaches 0.
        Phone.waitFor("the fade-in", () -> ((Short) Phone.field(p, "fadeTimer")) == 0);
    }

    /** Puts the player at a place of the map, the view with it. */
    private static void place(int x, int y) {
        // Scrolls before moving so the player sits near 80,100 on screen; setScroll clamps, so for
        // place(76, 165) x -4 becomes 0.
        MapData.setScroll(x - 80, y - 100);
        p.setPosition(0, x, y);
    }

    @Test
    public void a_theHudShowsScoreLivesAndSealsAndTheLevelsMusicPlays() {
        Screen screen = new Screen();
        p.drawHud(screen);
        assertTrue("head", screen.imagePlaces.contains("5,5"));
        assertTrue("lives digit 2", screen.imagePlaces.contains("11,30"));
        assertTrue("score 000000", screen.imagePlaces.contains("150,10"));
        assertTrue("seals done / goal", screen.strings.contains("/"));
        // The goal digits are expected at 94 - 63 = 31, 193.
        assertTrue("goal 09", screen.imagePlaces.contains(94 - 9 * 7 + "," + (208 - 15)));
        assertTrue(GameHelper.musicPlaying);
        assertEquals(30, GameHelper.musicVolume);
    }

    @Test
    public void b_itemsGiveASoulHealthAndALife() throws Exception {
        // Taken before moving, so the wait sees exactly one soul added.
        int charges = p.charges;
        place(596, 165);
        Phone.waitFor("the soul", () -> p.charges == charges + 1);
        // Lowered to 30 so the bottle's effect shows as a rise to 80.
        p.health = 30;
        place(1296, 165);
        Phone.waitFor("the blood bottle", () -> p.health == 80);
        place(1496, 165);
        Phone.waitFor("the magic book", () -> p.retries == 3);
        // Returns to the start area so later tests begin away from the items.
        place(76, 165);
    }

    /**
     * The index of the first monster with this id, or -1 when there is none.
     */
    private static int first(int id) {
        for (int i = 0; i < MainCanvas.monsterLayer.getCount(); i++) {
            if (MainCanvas.monsterLayer.getId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void c_monstersPatrolChaseChargeHurtAndShoot() throws Exception {
        int patrolX = MainCanvas.monsterLayer.getX(3);
        // Monster 3 moves on its own, so any change of x counts as the patrol.
        Phone.waitFor("a patrol", () -> MainCanvas.monsterLayer.getX(3) != patrolX);
        int charger = first(5);
        place(MainCanvas.monsterLayer.getX(charger) + 50, 165);
        // With the player 50 to the right, chasing shows as the charger turning right.
        Phone.waitFor("the chase", () -> !MainCanvas.monsterLayer.isFacingLeft(charger));
        place(MainCanvas.monsterLayer.getX(charger) - 25, 165);
        // From 25 to the left, the charger switches to action 6.
        Phone.waitFor("the charge", () -> MainCanvas.monsterLayer.getAction(charger) == 6);
        int shooter = first(6);
        int health = p.health;
        place(MainCanvas.monsterLayer.getX(shooter) - 40, 165);
        int s = shooter;
        // Passes only once a foreground entry of id 7 exists and the shooter is in action 7.
        Phone.waitFor("the shot", () -> {
            for (int i = 0; i < MainCanvas.foregroundLayer.getCount(); i++) {
                if (MainCanvas.foregroundLayer.getId(i) == 7) {
                    return MainCanvas.monsterLayer.getAction(s) == 7;
                }
            }
            return false;
        });
        Phone.waitFor("the hurt", () -> p.health < health);
        place(76, 165);
        // Full health and the start place set up d.
        p.health = 100;
    }

    @Test
    public void d_aWrongSealDigitBreaksTheSeal() throws Exception {
        // Waits out the blink from c's hit first.
        Phone.waitFor("the blink to end", () -> p.hurtTimer == 0);
        // Holds '6' until the player reaches x 120.
        Phone.holdUntil('6', "the door's cross", () -> p.getX(0) >= 120);
        Phone.press('7');
        Phone.waitFor("behind the door", () -> p.getAction(0) == 32);
        // Waits until the pending monster is within 6 pixels of x 144.
        Phone.waitFor("the monster in the door", () -> p.pendingIndex != -1
                && Math.abs(MainCanvas.monsterLayer.getX(p.pendingIndex) - 144) < 6);
        Phone.press('7');
        Phone.waitFor("the seal code", () -> p.awaitingInput && p.hurtTimer == 0);
        int health = p.health;
        // '0' + n is digit n's key; (key + 1) % 10 always differs from the first seal key, so 9
        // gives '0'.
        Phone.press('0' + (p.sealKeys[0] + 1) % 10);
        // A wrong digit costs 15 health at once and ends the input.
        assertEquals("the seal strikes back", health - 15, p.health);
        assertFalse(p.awaitingInput);
        assertFalse(p.sealDone);
        assertEquals("the door opens again", 0, MainCanvas.npcLayer.getAction(0));
        assertEquals(0, p.sealedCount);
    }

    @Test
    public void e_thePauseMenuTogglesSoundShowsHelpAndTaskAndResumes() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        // The state changes at once, while the panel slides until panelY reaches 177.
        assertEquals(5, MainCanvas.gameState);
        Phone.waitFor("the panel", () -> (Short) Phone.field(Phone.canvas(), "panelY") == 177);
        boolean sound = GameHelper.musicEnabled;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // The second entry toggles music.
        assertNotEquals(sound, GameHelper.musicEnabled);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        // State 11 is the help, which opens once the panel settles again.
        Phone.waitFor("the help", () -> MainCanvas.gameState == 11 && (Short) Phone.field(Phone.canvas(), "panelY") == 177);
        Phone.press(Phone.RIGHT);
        // RIGHT moves the help text forward by one.
        assertEquals(1, MainCanvas.textScroll);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> MainCanvas.gameState == 5 && (Short) Phone.field(Phone.canvas(), "panelY") == 177);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        // Two ups from the help entry reach the task, state 17.
        Phone.waitFor("the task", () -> MainCanvas.gameState == 17 && (Short) Phone.field(Phone.canvas(), "panelY") == 177);
        Screen task = new Screen();
        // paint is protected, so reflection calls it on a Screen to capture the task text.
        java.lang.reflect.Method paint = MainCanvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(Phone.canvas(), task);
        assertTrue(task.text().contains("消灭这里的怪物"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> MainCanvas.gameState == 5 && (Short) Phone.field(Phone.canvas(), "panelY") == 177);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the game", () -> MainCanvas.gameState == 4);
    }

    @Test
    public void f_loadGameReadsBackTheSavedProgress() throws Exception {
        p.health = 55;
        p.energy = 44;
        p.retries = 1;
        GameHelper.bestScore = 4200;
        GameHelper.saveProgress();
        // Reads as level 4, retries 1, health 055, energy 044 and best score 004200.
        assertEquals("41055044004200", GameHelper.loadSaveString());
        // Changed after saving so that the load has to restore them.
        p.health = 90;
        GameHelper.bestScore = 0;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the panel", () -> (Short) Phone.field(Phone.canvas(), "panelY") == 177);
        // Three downs from the top of the pause menu reach the load entry.
        for (int k = 0; k < 3; k++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("the saved game", () -> MainCanvas.gameState == 4 && !MainCanvas.loading && MainCanvas.player.health == 55);
        // Loading makes a new player, so p has to be refreshed.
        p = MainCanvas.player;
        assertEquals(44, p.energy);
        assertEquals(1, p.retries);
        assertEquals(4200, GameHelper.bestScore);
        assertEquals(4, GameHelper.level);
    }

    @Test
    public void g_deathSpendsALifeThenTheGameIsOver() throws Exception {
        Phone.waitFor("the fade-in", () -> ((Short) Phone.field(p, "fadeTimer")) == 0);
        int monster = 5;
        // At health 1, one contact with monster 5 kills.
        p.health = 1;
        place(MainCanvas.monsterLayer.getX(monster), 165);
        Phone.waitFor("the death", () -> p.getAction(0) == 16);
        // Spending a life takes retries from 1 to 0 and refills health to 100.
        Phone.waitFor("a life spent", () -> p.retries == 0 && p.health == 100);
        Phone.waitFor("the blink to end", () -> p.hurtTimer == 0);
        p.health = 1;
        place(MainCanvas.monsterLayer.getX(monster), 165);
        // The second death, with no retries left, ends the game in state 2 with menuState 6.
        Phone.waitFor("the game over", () -> MainCanvas.gameState == 2 && MenuScreen.menuState == 6 && !MainCanvas.loading);
        assertEquals(0, GameHelper.endingFlag);
        Screen screen = new Screen();
        MainCanvas.menu.paint(screen);
        assertTrue(screen.strings.contains("结    束"));
        Phone.press(Phone.RIGHT_SOFT);
        // menuState 3 is the main menu, which h also waits for.
        assertEquals(3, MenuScreen.menuState);
    }

    @Test
    public void h_quittingTheTutorialThenContinuingLevelOneDrawsItsMap() throws Exception {
        // Choice 0 starts the tutorial, as the next wait checks.
        Phone.choose(0);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the tutorial", () -> PlayScreen.tutorialMode && MainCanvas.gameState == 4 && !MainCanvas.loading);
        Phone.waitFor("the fade-in", () -> ((Short) Phone.field(MainCanvas.player, "fadeTimer")) == 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the panel", () -> (Short) Phone.field(Phone.canvas(), "panelY") == 177);
        // Moves down until the cursor sits on entry 4, the quit.
        for (int k = 0; k < 5 && MainCanvas.menuCursor != 4; k++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor("the main menu", () -> MainCanvas.gameState == 2 && !MainCanvas.loading && MenuScreen.menuState == 3);
        Phone.choose(1);
        Phone.press(Phone.SELECT);
        Phone.waitFor("level 1", () -> MainCanvas.gameState == 4 && !MainCanvas.loading && !PlayScreen.tutorialMode);
        assertEquals(1, GameHelper.level);
        // A tile image that is not null shows that level 1's loadMap ran after the tutorial quit.
        assertNotNull("level 1's tiles", Phone.field(MainCanvas.map, "tiles"));
    }
}
