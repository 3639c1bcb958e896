/*
 * Follows a run from its first frame to the main menu, then tries that menu's own screens. These
 * are the splash, the question at state 73 that the soft keys answer, the loading count up to 14
 * with images in place, the option toggles and their new labels, the help and about prompts, the
 * quit question, and the help panel that the star key opens. Every test except the first begins
 * from toMainMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends GameTestBase {
    @Test
    public void startsOnSplashAndReachesTheMainMenu() {
        // No frame has run yet, so a new GameScreen starts in state 69, and its first render
        // paints white at (2, 2).
        assertEquals(69, game.gameState);
        frames(1);
        assertEquals(16777215, pixel(2, 2));
        framesUntil(73);
        press(BaseCanvas.KEY_LEFT_SOFT);
        // Answering with the left soft key sets bit 2 of optionFlags, while toMainMenu answers
        // with the right soft key and leaves that bit clear.
        assertEquals(2, game.optionFlags & 2);
        assertEquals(43, game.gameState);
        framesUntil(4);
        assertEquals(0, game.titleOffset);
        frames(5);
        // Five frames after state 4 the count lies strictly between 0 and 14, so loading is spread
        // over several frames.
        assertTrue(game.loadProgress > 0 && game.loadProgress < 14);
        framesUntil(64);
        assertEquals(14, game.loadProgress);
        assertTrue(game.images[10] != null);
        assertEquals("New game", Menu.itemLabels[0]);
        assertEquals(5, Menu.itemCount);
    }

    @Test
    public void soundOffAtTheQuestionAndHashTogglesIt() {
        toMainMenu();
        assertEquals(0, game.optionFlags & 2);
        // The pound key flips bit 2 and starts overlayTimer, which counts down to 0 within 40
        // frames.
        press(BaseCanvas.KEY_POUND);
        assertEquals(2, game.optionFlags & 2);
        assertTrue(game.overlayTimer > 0);
        frames(40);
        assertEquals(0, game.overlayTimer);
    }

    @Test
    public void optionsToggleAndRelabel() {
        toMainMenu();
        press(BaseCanvas.KEY_DOWN, BaseCanvas.KEY_FIRE);
        assertEquals(28, game.gameState);
        assertEquals("Sound Off", Menu.itemLabels[0]);
        press(BaseCanvas.KEY_FIRE);
        assertEquals("Sound On", Menu.itemLabels[0]);
        press(BaseCanvas.KEY_DOWN, BaseCanvas.KEY_FIRE);
        // The second entry clears bit 1 of optionFlags, and its label changes to Stock icons Off.
        assertEquals(0, game.optionFlags & 1);
        assertEquals("Stock icons Off", Menu.itemLabels[1]);
        press(BaseCanvas.KEY_RIGHT_SOFT);
        assertEquals(64, game.gameState);
    }

    @Test
    public void helpScrollsAndAboutClosesWithBack() {
        toMainMenu();
        press(BaseCanvas.KEY_DOWN, BaseCanvas.KEY_DOWN, BaseCanvas.KEY_FIRE);
        assertEquals(1, game.promptMode);
        // The help text has more rows than fit on screen, so each DOWN or UP shifts promptOffset
        // by one row.
        assertTrue(game.promptCount > game.visibleRows);
        press(BaseCanvas.KEY_DOWN, BaseCanvas.KEY_DOWN);
        assertEquals(2, game.promptOffset);
        press(BaseCanvas.KEY_UP);
        assertEquals(1, game.promptOffset);
        press(BaseCanvas.KEY_FIRE);
        assertEquals(0, game.promptMode);
        press(BaseCanvas.KEY_DOWN, BaseCanvas.KEY_FIRE);
        assertEquals(2, game.promptMode);
        // The left soft key does nothing in the about prompt; only the right soft key closes it
        // and returns to state 64.
        press(BaseCanvas.KEY_LEFT_SOFT);
        assertEquals(2, game.promptMode);
        press(BaseCanvas.KEY_RIGHT_SOFT);
        assertEquals(0, game.promptMode);
        assertEquals(64, game.gameState);
    }

    @Test
    public void exitAsksAndBackReturns() {
        toMainMenu();
        // The leading UP does not move off entry 0, since a wrap would leave entry 3 after four
        // DOWNs, so the selection ends at entry 4, the last of five.
        press(BaseCanvas.KEY_UP, BaseCanvas.KEY_DOWN, BaseCanvas.KEY_DOWN, BaseCanvas.KEY_DOWN, BaseCanvas.KEY_DOWN);
        assertEquals(4, Menu.selected());
        press(BaseCanvas.KEY_LEFT_SOFT);
        assertEquals(74, game.gameState);
        assertEquals("Quit MonoTyc 2007?", game.lines[0]);
        press(BaseCanvas.KEY_RIGHT_SOFT);
        assertEquals(64, game.gameState);
    }

    @Test
    public void starShowsAndHidesTheHelpPanel() {
        toMainMenu();
        press(BaseCanvas.KEY_STAR);
        assertTrue(game.helpVisible);
        // While the panel is shown, DOWN leaves the selection at 0, because the panel takes the
        // keys until the right soft key hides it.
        press(BaseCanvas.KEY_DOWN);
        assertEquals(0, Menu.selected());
        press(BaseCanvas.KEY_RIGHT_SOFT);
        assertFalse(game.helpVisible);
    }
}
