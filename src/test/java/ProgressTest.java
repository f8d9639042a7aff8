import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.engine.core.lib.MapData;

/** Every sub-stage's goal, met in turn from "继续游戏" on level 1 to the ending. */
public class ProgressTest {

    /** Level, sub-stage, its start, the running seal total and a place its goal accepts. */
    private static final int[][] STAGES = {
        {1, 0, 55, 341, 3, 40, 149}, {1, 1, 876, 149, 11, 1400, 37}, {1, 2, 59, 741, 11, 440, 53},
        {1, 3, 2580, 341, 22, 2600, 149}, {1, 4, 2830, 149, 30, 3170, 149},
        {2, 0, 55, 341, 9, 690, 341}, {2, 1, 1992, 149, 22, 2100, 69}, {2, 2, 402, 741, 22, 400, 85},
        {2, 3, 3068, 341, 31, 2600, 149}, {2, 4, 2896, 85, 32, 2896, 85},
        {3, 0, 110, 53, 29, 2900, 53},
        {4, 0, 76, 165, 9, 340, 165}, {4, 1, 972, 165, 20, 1230, 165}, {4, 2, 1852, 37, 32, 2660, 37},
        {4, 3, 2790, 101, 33, 2790, 101},
    };

    /** The rank each level ends with, from the way its seals were split below. */
    private static final String[] RANKS = {"你是贫血的封魔人", "你是优秀的封魔人", "你是糟糕的封魔人", "你是优秀的封魔人"};

    /**
     * Level 1 seals all in doors (rank 4), level 2 all with fired seals (rank 1), level 3 with 20
     * blood-mist kills (rank 3), level 4 with 22 fired seals (rank 2) and ends on low health (rank 1).
     */
    private static void split(PlayScreen p, int level, int total) {
        p.sealedCount = 0;
        p.bonusSeals = 0;
        p.extraSeals = 0;
        if (level == 1) {
            p.sealedCount = total;
        } else if (level == 2) {
            p.bonusSeals = total;
        } else if (level == 3) {
            p.extraSeals = 20;
            p.sealedCount = total - 20;
        } else {
            p.bonusSeals = Math.min(total, 22);
            p.sealedCount = total - p.bonusSeals;
            if (total == 33) {
                p.health = 20;
            }
        }
    }

    /** The bat of the lowest floor, over the player's start. */
    private static int lowestBat() {
        int lowest = -1;
        for (int i = 0; i < MainCanvas.monsterLayer.getCount(); i++) {
            if (MainCanvas.monsterLayer.getId(i) == 4 && (lowest == -1 || MainCanvas.monsterLayer.getY(i) > MainCanvas.monsterLayer.getY(lowest))) {
                lowest = i;
            }
        }
        return lowest;
    }

    private static void standsAt(int[] stage) throws Exception {
        PlayScreen p = MainCanvas.player;
        String name = "level " + stage[0] + "." + stage[1];
        Phone.waitFor(name, () -> GameHelper.level == stage[0] && p.subStage == stage[1] && !MainCanvas.loading);
        Thread.sleep(300);
        assertEquals(name + " x", stage[2], p.getX(0));
        assertEquals(name + " stands on its floor", stage[3], p.getY(0));
        assertEquals(name, 14, p.getAction(0));
    }

    @Test
    public void everyGoalLeadsOnToTheEnding() throws Exception {
        Phone.toSplash();
        Phone.press(Phone.SELECT);
        Phone.choose(1);
        Phone.press(Phone.SELECT);
        for (int[] stage : STAGES) {
            standsAt(stage);
            if (stage[1] == 2 && stage[0] < 3) {
                // A bat keeps the height it was placed at in data slot 3, and dives below it.
                int bat = lowestBat();
                Phone.waitFor("a bat's dive", () -> MainCanvas.monsterLayer.getY(bat) > MainCanvas.monsterLayer.getData(bat)[3] + 16);
            }
            PlayScreen p = MainCanvas.player;
            split(p, stage[0], stage[4]);
            MapData.setScroll(stage[5] - 80, stage[6] - 100);
            p.setPosition(0, stage[5], stage[6]);
            Phone.goal("the goal of level " + stage[0] + "." + stage[1]);
            Phone.closeDialog();
            if (stage[0] == 3 || stage[1] == (stage[0] == 4 ? 3 : 4)) {
                Phone.waitFor("the rank panel", () -> (Boolean) Phone.field(p, "statusShown"));
                Screen screen = new Screen();
                p.drawHud(screen);
                assertTrue(screen.text(), screen.text().contains(RANKS[stage[0] - 1]));
                Phone.press(Phone.SELECT);
            }
        }
        Phone.waitFor("the ending", () -> MenuScreen.menuState == 6 && MainCanvas.gameState == 2 && !MainCanvas.loading);
        assertEquals(1, GameHelper.endingFlag);
        Screen screen = new Screen();
        MainCanvas.menu.paint(screen);
        assertTrue("end.png", screen.images.contains(Phone.field(MainCanvas.menu, "endImage")));
        assertEquals(4, GameHelper.loadLevel());
        assertTrue(GameHelper.loadSaveString().startsWith("4"));
    }
}
