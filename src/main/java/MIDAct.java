import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: shows the one MainCanvas and starts its game thread.
 */
public class MIDAct extends MIDlet {

    private static MIDAct instance;
    private MainCanvas canvas;

    public MIDAct() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause: the canvas made the first time is shown again.
        if (canvas == null) {
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        MainCanvas.running = false;
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
