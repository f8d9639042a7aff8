/*
 * Picks menu choice 5 from the splash, then checks the game flag has dropped and the MIDlet has
 * ended.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.toSplash();
        Phone.press(Phone.SELECT);
        Phone.choose(5);
        // MIDAct.destroyApp clears this flag before notifyDestroyed.
        assertFalse(MainCanvas.running);
        Phone.waitFor("the MIDlet to end", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MIDAct));
    }
}
