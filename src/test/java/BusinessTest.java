/*
 * Tests business plots on square 0 by driving the game with key presses and frame steps. Each test
 * starts a custom game, then checks promptMode, gameState, cash and Piece fields in the static
 * GameData, which tests also set directly to make a case. The cases are building a business,
 * cancelling, refusal for lack of cash or on a taken plot, paid extending and restocking, price
 * and history-week limits, and the demand list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BusinessTest extends GameTestBase {
    // Builds a Bakery ($900) on plot 0 of square 0 and waits for it to open
    void buildBakery() {
        startCustomGame();
        // Clears the demand for every product type on square 0 before building.
        java.util.Arrays.fill(GameData.tiles[0].demand, 0);
        press(FIRE);
        // FIRE on the plot opens prompt mode 4. DOWN and FIRE pick the second entry, a Bakery,
        // which gives confirmation prompt 3. MENU confirms it.
        assertEquals(4, game.promptMode);
        press(DOWN, FIRE);
        assertEquals(3, game.promptMode);
        assertEquals("Build a Bakery $900?", game.lines[0]);
        press(MENU);
        assertEquals(0, game.promptMode);
    }

    @Test
    public void buildingPaysAndOpensAfterConstruction() {
        buildBakery();
        final Piece piece = GameData.tiles[0].slots[0];
        // 10000 starting cash minus the 900 build price.
        assertEquals(9100, GameData.players[0].cash);
        assertEquals(1, piece.getType());
        // displayMode 0 means the plot is under construction, and the build stays counted in
        // orderCount until the plot opens.
        assertEquals(0, piece.displayMode);
        assertEquals(1, GameData.tiles[0].orderCount);
        // After 30 frames the plot is at stage 1. By 70 frames it reaches displayMode 7, which
        // isOpen requires.
        frames(30);
        assertEquals(1, piece.displayMode);
        assertFalse(piece.isOpen());
        frames(40);
        assertTrue(piece.isOpen());
        assertEquals(0, GameData.tiles[0].orderCount);
    }

    @Test
    public void noOrCancelBuildsNothing() {
        startCustomGame();
        // Backing out of the first prompt, or out of the confirmation, leaves the plot empty and
        // the cash at 10000.
        press(FIRE, BACK);
        assertEquals(0, game.promptMode);
        press(FIRE, FIRE, BACK);
        assertEquals(-1, GameData.tiles[0].slots[0].getType());
        assertEquals(10000, GameData.players[0].cash);
    }

    @Test
    public void refusedWithoutCashOrOnATakenPlot() {
        startCustomGame();
        // 800 is below the 900 Bakery price, so confirming brings up refusal prompt 1 instead of
        // building.
        GameData.players[0].cash = 800;
        press(FIRE, DOWN, FIRE, MENU);
        assertEquals(1, game.promptMode);
        assertEquals(-1, GameData.tiles[0].slots[0].getType());
        assertEquals(800, GameData.players[0].cash);
        press(FIRE);
        // Puts a type-2 business on the plot directly. FIRE on that plot then shows prompt 2 with
        // the owner line instead of the build menu.
        BaseCanvas.build(GameData.tiles[0].slots[0], 2, 1);
        press(FIRE);
        assertEquals(2, game.promptMode);
        assertEquals("Owner:", game.lines[0].substring(0, 6));
        press(BACK);
        assertEquals(0, game.promptMode);
        assertEquals(800, GameData.players[0].cash);
        assertEquals(2, GameData.tiles[0].slots[0].getType());
    }

    @Test
    public void extendAndRestockArePaid() {
        buildBakery();
        frames(70);
        final Piece piece = GameData.tiles[0].slots[0];
        press(FIRE, DOWN, FIRE);
        assertEquals(2, piece.count);
        // 9100 minus 450 for the second unit. pendingCount then counts down to 0 within 20 frames.
        assertEquals(8650, GameData.players[0].cash);
        assertTrue(piece.pendingCount > 0);
        frames(20);
        assertEquals(0, piece.pendingCount);
        piece.stockLevel = 0;
        piece.flashing = true;
        final int cash = GameData.players[0].cash;
        // Restocking from stock 0 costs 540, sets stockLevel to 3 and stops the flashing.
        press(FIRE, DOWN, DOWN, FIRE);
        assertEquals(3, piece.stockLevel);
        assertFalse(piece.flashing);
        assertEquals(cash - 540, GameData.players[0].cash);
        // At count 4 the extend request is refused with prompt 1, and the count stays 4.
        piece.count = 4;
        press(FIRE, DOWN, FIRE);
        assertEquals(1, game.promptMode);
        assertEquals(4, piece.count);
    }

    @Test
    public void pricesStayWithinLimitsAndWeeksThatExist() {
        buildBakery();
        frames(70);
        // FIRE twice opens price screen state 24. Twenty RIGHT presses stop priceChange at its
        // ceiling of 100.
        press(FIRE, FIRE);
        assertEquals(24, game.gameState);
        for (int i = 0; i < 20; i++) {
            press(RIGHT);
        }
        assertEquals(100, game.currentSlot.priceChange);
        press(DOWN, LEFT);
        assertEquals(99, game.currentSlot.priceChange);
        // The change is also written to the newest history row, index 3.
        assertEquals(99, game.currentSlot.history[3][0]);
        for (int i = 0; i < 20; i++) {
            press(UP, LEFT, DOWN, LEFT);
        }
        // Repeated lowering stops at the floor of -50.
        assertEquals(-50, game.currentSlot.priceChange);
        press(DOWN, LEFT);
        // On the week row, with weekNumber 0 there is no earlier week, so historyIndex stays 0. At
        // week 5, four LEFT presses stop at 3, the oldest of the four rows.
        assertEquals(0, game.historyIndex);
        game.weekNumber = 5;
        press(LEFT, LEFT, LEFT, LEFT);
        assertEquals(3, game.historyIndex);
        press(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(0, game.historyIndex);
        press(BACK);
        assertEquals(15, game.gameState);
    }

    @Test
    public void demandListsTheTypesInDemand() {
        startCustomGame();
        final int[] demand = GameData.tiles[0].demand;
        java.util.Arrays.fill(demand, 0);
        demand[2] = 40;
        demand[7] = 90;
        // MENU, DOWN and FIRE open demand list state 18. Only types 2 and 7 have demand above
        // zero, so the list has two items, with 7 second.
        press(MENU, DOWN, FIRE);
        assertEquals(18, game.gameState);
        assertEquals(2, Menu.itemCount);
        assertEquals(7, Menu.itemOrder[1]);
        frames(30);
        assertEquals(25, game.fillProgress);
        press(BACK);
        assertEquals(15, game.gameState);
    }
}
