import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the one GameScreen, shows it and queues GameView's
 * frame loop once; each frame queues the next through Display.callSerially.
 */
public class GMIDlet extends MIDlet {
    static Display display;
    /** GameScreen's help text shows characters 4 to 9 as the version number. */
    static final String versionString = "Ver 1.0.0";
    static final String footerText = "v1.0.0";
    private GameScreen screen;
    private boolean started;

    protected void startApp() {
        if (display == null)
            display = Display.getDisplay(this);
        if (screen == null)
            screen = new GameScreen(this);
        display.setCurrent(screen);
        // A second call would start a second frame chain and double the game's speed.
        if (!started) {
            started = true;
            display.callSerially(screen);
        }
    }

    /** Leads to the pause the game already has for a hidden screen. */
    protected void pauseApp() {
        if (screen != null)
            screen.wasHidden = true;
    }

    /** GameView.run calls this once running is cleared; a repeated call does nothing more. */
    public void destroyApp(boolean unconditional) {
        if (screen != null)
            screen.running = false;
    }
}
