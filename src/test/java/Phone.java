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

    /** Presses a device key for two frames and lets it go. */
    public static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 2);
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

    /** From the splash: "开始游戏", through the intro, into the tutorial. */
    public static void newGame() throws Exception {
        toSplash();
        press(SELECT);
        choose(0);
        press(SELECT);
        waitFor("the tutorial", () -> MainCanvas.gameState == 4 && !MainCanvas.loading && MainCanvas.player != null);
        waitFor("the fade-in", () -> ((Short) field(MainCanvas.player, "fadeTimer")) == 0);
    }

    /** Turns the pages of the dialog on screen until it closes. */
    public static void closeDialog() throws Exception {
        for (int k = 0; k < 12 && (Boolean) field(MainCanvas.player, "stageOver"); k++) {
            press(SELECT);
        }
        if ((Boolean) field(MainCanvas.player, "stageOver")) {
            throw new AssertionError("the dialog does not close");
        }
    }

    /** A private field of the game, read as the game sees it. */
    public static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Holds a key down for a number of frames, then lets it go. */
    public static void hold(int keyCode, int frames) throws InterruptedException {
        MainCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        Thread.sleep(55L * frames);
        canvas.keyReleased(keyCode);
        Thread.sleep(60);
    }

    /** Holds a key until the condition holds, for ten seconds at most. */
    public static void holdUntil(int keyCode, String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        MainCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        try {
            waitFor(what, condition);
        } finally {
            canvas.keyReleased(keyCode);
            Thread.sleep(60);
        }
    }

    /** Waits for the dialog that a met goal opens. */
    public static void goal(String what) throws Exception {
        waitFor(what, () -> (Boolean) field(MainCanvas.player, "stageOver"));
    }

    /** Moves a test makes, which may wait and fail. */
    public interface Moves {
        void run() throws Exception;
    }
}
