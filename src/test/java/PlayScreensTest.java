/*
 * Checks the screens of a custom game in play: picking plots on a square and turning the view,
 * cars and walkers that move between frames, the map cursor that opens another square, and the
 * pause menu's way out to the menu at state 64 and back. Each test begins from startCustomGame, in
 * state 15 on square 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayScreensTest extends GameTestBase {
    @Test
    public void plotsAreChosenAndTheViewRotates() {
        startCustomGame();
        assertSame(GameData.tiles[0], game.currentTile);
        // LEFT from the start lands on slot 3 and two RIGHTs then reach slot 1, so slot choice
        // wraps round the four slots: 3, 0, 1.
        press(LEFT);
        assertSame(GameData.tiles[0].slots[3], game.currentSlot);
        press(RIGHT, RIGHT);
        assertSame(GameData.tiles[0].slots[1], game.currentSlot);
        assertEquals(1, game.frameCounter);
        // UP starts a turn of the view through state 39, which the game leaves on its own within
        // five frames.
        press(UP);
        assertEquals(3, GameData.rotation);
        assertEquals(39, game.gameState);
        frames(5);
        assertEquals(15, game.gameState);
        press(DOWN, DOWN);
        assertEquals(1, GameData.rotation);
    }

    @Test
    public void walkersAndCarsMove() {
        startCustomGame();
        // Folds two car fields into one number so that a change in either one counts as movement;
        // the walker check sums fields 2 and 3 in the same way.
        final int car = GameData.cars[0][4] + GameData.cars[0][2] * 100;
        final int walker = game.walkers[0][2] + game.walkers[0][3];
        frames(3);
        assertNotEquals(car, GameData.cars[0][4] + GameData.cars[0][2] * 100);
        assertNotEquals(walker, game.walkers[0][2] + game.walkers[0][3]);
        frames(400);
        // Weights walker field 0 by 164 and adds field 2, and after 400 frames the result must
        // stay within 40..400.
        final int u = 164 * game.walkers[0][0] + game.walkers[0][2];
        assertTrue(u >= 40 && u <= 400);
    }

    @Test
    public void mapCursorMovesAndOpensASquare() {
        startCustomGame();
        press(BACK);
        assertEquals(14, game.gameState);
        press(RIGHT, RIGHT, DOWN, LEFT, LEFT, LEFT, UP, UP);
        assertEquals(0, game.cursorCol);
        assertEquals(0, game.cursorRow);
        // Two RIGHTs from column 0, row 0 reach the square stored as tiles[22].
        press(RIGHT, RIGHT);
        assertSame(GameData.tiles[22], game.currentTile);
        press(BACK);
        assertEquals(15, game.gameState);
        assertSame(GameData.tiles[0], game.currentTile);
        press(BACK, DOWN, FIRE);
        assertEquals(15, game.gameState);
        assertSame(GameData.tiles[26], game.currentTile);
        frames(1);
        assertEquals(0, pixel(0, 60));
    }

    @Test
    public void menuLeadsOutAndBack() {
        startCustomGame();
        press(MENU);
        assertEquals(7, game.gameState);
        assertEquals(6, Menu.itemCount);
        press(FIRE);
        assertEquals(15, game.gameState);
        // Five DOWNs reach the sixth of the six entries, which leads to state 64 with Continue as
        // its first label.
        press(MENU, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(64, game.gameState);
        assertEquals("Continue", Menu.itemLabels[0]);
        press(FIRE);
        assertEquals(15, game.gameState);
        // The longer run leaves by the same entry and goes on through that menu, after which the
        // first label is New game again.
        press(MENU, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE, FIRE, FIRE, BACK, BACK, BACK);
        assertEquals(64, game.gameState);
        assertEquals("New game", Menu.itemLabels[0]);
    }
}
