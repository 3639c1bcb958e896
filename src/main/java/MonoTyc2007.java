/*
 * Builds, shows and starts one GameScreen on the first startApp; later calls leave it as is, and
 * destroying the app clears its running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MonoTyc2007 extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
        if (screen != null) {
            screen.running = false;
        }
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
