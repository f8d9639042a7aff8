import org.microemu.app.Headless;

/**
 * Starts MIDAct in MicroEmulator's headless device (RMS in memory) and drives MainCanvas through
 * its keys, as a player would.
 */
public final class Phone {

    private static boolean started;

    private Phone() {
    }

    /** Starts the MIDlet once per test JVM. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "MIDAct"});
        }
    }

    public static MainCanvas canvas() {
        return (MainCanvas) javax.microedition.lcdui.Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Waits, frame by frame, until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a device key, then lets two frames pass. */
    public static void press(int keyCode) throws InterruptedException {
        MainCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Starts the game and waits for the splash over the menu. */
    public static void toSplash() throws Exception {
        start();
        waitFor("the splash", () -> MainCanvas.menu != null && !MainCanvas.loading && MenuScreen.menuState == 12);
    }

    /** Moves the main menu's cursor down to an entry and confirms it. */
    public static void choose(int entry) throws InterruptedException {
        for (int k = 0; k < 6 && MainCanvas.menu.menuIndex != entry; k++) {
            press(DOWN);
        }
        if (MainCanvas.menu.menuIndex != entry) {
            throw new AssertionError("the menu cursor does not move (state " + MenuScreen.menuState + ")");
        }
        press(SELECT);
    }

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
}
