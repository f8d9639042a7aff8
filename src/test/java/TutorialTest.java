/*
 * Plays the tutorial through the keys in one new game that both tests share, run in name order.
 * Each step begins when its dialog closes, and its moves hold or press keys until a position,
 * action or field changes. Meeting the step's goal opens the next dialog. Progress is read by
 * reflection from PlayScreen's private stepIndex, stageOver and pageCount. After step 15 the last
 * dialog closes and level 1 loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** "开始游戏": the intro, then every tutorial step on the jiaoxue map, played through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    private static PlayScreen player;

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.newGame();
        player = MainCanvas.player;
    }

    private static int step() throws Exception {
        return (Byte) Phone.field(player, "stepIndex");
    }

    private static boolean dialogOpen() throws Exception {
        return (Boolean) Phone.field(player, "stageOver");
    }

    /** Closes the dialog, runs a step's moves, and checks that its goal opens the next dialog. */
    private static void step(int number, Phone.Moves moves) throws Exception {
        Phone.closeDialog();
        assertEquals(number, step());
        moves.run();
        Phone.goal("the goal of step " + number);
        assertEquals(number, step());
    }

    @Test
    public void a_newGameOpensTheTutorialWithItsFirstDialogWhole() throws Exception {
        assertTrue(PlayScreen.tutorialMode);
        assertEquals(55, player.getX(0));
        assertEquals(341, player.getY(0));
        assertEquals(0, step());
        assertTrue(dialogOpen());
        // Pressing SELECT pageCount - 1 times turns to the last page without closing the dialog;
        // three pages take two presses.
        for (int page = 1; page < (Byte) Phone.field(player, "pageCount"); page++) {
            Phone.press(Phone.SELECT);
        }
        Screen screen = new Screen();
        player.drawHud(screen);
        assertTrue(screen.text(), screen.text().endsWith("请向前走一段距离。"));
    }

    @Test
    public void b_everyStepIsMetInOrderThenLevelOneLoads() throws Exception {
        PlayScreen p = player;
        step(1, () -> Phone.holdUntil('6', "x past 123", TutorialTest::dialogOpen));
        step(2, () -> {
            // Holding stops once x is exactly 208, before the low step, and '2' is pressed there.
            Phone.holdUntil('6', "the low step", () -> p.getX(0) == 208);
            Phone.press('2');
        });
        step(3, () -> Phone.holdUntil('6', "x past 455", TutorialTest::dialogOpen));
        step(4, () -> {
            Phone.holdUntil('6', "the ladder", () -> p.getX(0) >= 580);
            // Climbing ends once y is above 246 and the player is back at action 14.
            Phone.holdUntil('2', "the ladder's top", () -> p.getY(0) < 246 && p.getAction(0) == 14);
            Phone.holdUntil('6', "x past 700", TutorialTest::dialogOpen);
        });
        step(5, () -> {
            // Action 2 marks the fall and 14 the landing, before walking back with '4' until a
            // target is set.
            Phone.holdUntil('6', "the drop", () -> p.getAction(0) == 2);
            Phone.waitFor("the landing", () -> p.getAction(0) == 14);
            Phone.holdUntil('4', "the cabinet", () -> p.targetIndex != -1);
            Phone.press('8');
        });
        step(6, () -> {
            Phone.hold('6', 10);
            Phone.hold('4', 10);
        });
        step(7, () -> {
            Phone.press('8');
            Phone.holdUntil('6', "the high step", () -> p.getX(0) >= 940);
            Thread.sleep(200);
            Phone.press('2');
        });
        step(8, () -> Phone.holdUntil('6', "the soul", TutorialTest::dialogOpen));
        step(9, () -> {
            Phone.holdUntil('6', "the door's cross", () -> p.getX(0) >= 1390);
            Phone.press('7');
        });
        step(10, () -> {
            // A monster near the edge of the door runs 6 px out as it closes: wait until it is well inside.
            Phone.waitFor("the monster in the door", () -> p.pendingIndex != -1
                    && Math.abs(MainCanvas.monsterLayer.getX(p.pendingIndex) - 1414) < 6);
            Phone.press('7');
        });
        step(11, () -> {
            for (int k = 0; k < 5; k++) {
                // Sends each of the five seal digits as a key character; a sealKeys entry of 3
                // becomes '3'.
                Phone.press('0' + p.sealKeys[k]);
            }
        });
        // Sealing the first monster counts one seal and sets bestScore to 1000.
        assertEquals(1, p.sealedCount);
        assertEquals(1000, GameHelper.bestScore);
        step(12, () -> {
            Phone.waitFor("the sealed monster's soul", () -> p.baitIndex != -1);
            Phone.holdUntil('6', "away from the door", () -> p.getX(0) >= 1480);
            Phone.press('1');
        });
        step(13, () -> {
            Phone.holdUntil('6', "the cross", () -> p.getX(0) >= 1572);
            Phone.press('1');
        });
        step(14, () -> {
            Phone.holdUntil('6', "the next monster", () -> MainCanvas.monsterLayer.getX(2) - p.getX(0) < 60);
            Phone.press('5');
        });
        // The grab is scored once the light door takes the monster, as one bonus seal, with
        // monster 2 marked dead.
        Phone.waitFor("the light door to take the grabbed monster", () -> p.bonusSeals == 1);
        assertTrue(MainCanvas.monsterLayer.isDead(2));
        step(15, () -> {
            Phone.holdUntil('6', "the last monster", () -> Math.abs(MainCanvas.monsterLayer.getX(3) - p.getX(0)) < 40);
            Phone.press('9');
        });
        // The blood mist on monster 3 counts as one extra seal.
        assertEquals("the blood mist defeats it", 1, p.extraSeals);
        Phone.closeDialog();
        // Closing the last dialog leaves the tutorial and loads level 1 at sub-stage 0 with more
        // than four monsters.
        Phone.waitFor("level 1", () -> !PlayScreen.tutorialMode && !MainCanvas.loading && MainCanvas.gameState == 4);
        assertEquals(1, GameHelper.level);
        assertEquals(0, MainCanvas.player.subStage);
        assertTrue("level 1's monsters", MainCanvas.monsterLayer.getCount() > 4);
    }
}
