/*
 * Boots the MIDlet once in a headless emulator for all subclasses, waits for its first screen and
 * clears that BaseCanvas's running flag, then gives each test a new GameScreen to step by hand.
 * Tests send keys through press, which runs one update and one render after each key, and wait on
 * a state number with framesUntil. Frames are drawn into an off-screen 132 by 176 image whose
 * pixels can be read back.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet headless once, then drives a fresh GameScreen per test by keys and frames
abstract class GameTestBase {
    static MonoTyc2007 midlet;
    final Image frame = Image.createImage(132, 176);
    final Graphics graphics = frame.getGraphics();
    GameScreen game;

    static {
        Headless.main(new String[]{"--usesystemclassloader", "MonoTyc2007"});
        midlet = (MonoTyc2007) MIDletBridge.getCurrentMIDlet();
        // Polls at most 100 times, 50 ms apart, so the wait for a first screen is capped near five
        // seconds; an interrupt ends it early.
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() == null; i++) {
            Thread.yield();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        ((BaseCanvas) Display.getDisplay(midlet).getCurrent()).running = false;
    }

    @Before
    public void startGame() {
        game = new GameScreen(midlet);
    }

    void frames(final int count) {
        for (int i = 0; i < count; i++) {
            game.update();
            game.render(graphics);
        }
    }

    void press(final int... keys) {
        for (final int key : keys) {
            game.keyPressed(key);
            frames(1);
        }
    }

    void framesUntil(final int state) {
        // Gives up after 500 frames without failing, so a state that is never reached shows up
        // only in the test's own assertions.
        for (int i = 0; i < 500 && game.gameState != state; i++) {
            frames(1);
        }
    }

    void toMainMenu() {
        framesUntil(73);
        press(BaseCanvas.KEY_RIGHT_SOFT);
        framesUntil(64);
    }

    static final int UP = BaseCanvas.KEY_UP;
    static final int DOWN = BaseCanvas.KEY_DOWN;
    static final int LEFT = BaseCanvas.KEY_LEFT;
    static final int RIGHT = BaseCanvas.KEY_RIGHT;
    static final int FIRE = BaseCanvas.KEY_FIRE;
    static final int MENU = BaseCanvas.KEY_LEFT_SOFT;
    static final int BACK = BaseCanvas.KEY_RIGHT_SOFT;

    // A custom game with one rival, on the district view of square 0
    void startCustomGame() {
        toMainMenu();
        press(FIRE, DOWN, FIRE, FIRE, FIRE, FIRE);
        framesUntil(15);
    }

    int pixel(final int x, final int y) {
        final int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so results compare with plain RGB values, such as 16777215 for
        // white.
        return rgb[0] & 0xFFFFFF;
    }
}
