/*
 * Starts a new game in the tutorial and presses RIGHT_SOFT. It checks that level 1 loads with the
 * player at (55, 341) and more monsters than the tutorial had.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialSkipTest {

    @Test
    public void rightSoftKeySkipsTheTutorialIntoLevelOne() throws Exception {
        Phone.newGame();
        assertTrue(PlayScreen.tutorialMode);
        int tutorialMonsters = MainCanvas.monsterLayer.getCount();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("level 1", () -> !PlayScreen.tutorialMode && !MainCanvas.loading && MainCanvas.gameState == 4);
        assertEquals(1, GameHelper.level);
        assertEquals(55, MainCanvas.player.getX(0));
        assertEquals(341, MainCanvas.player.getY(0));
        assertTrue(MainCanvas.monsterLayer.getCount() > tutorialMonsters);
    }
}
