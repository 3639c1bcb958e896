/*
 * Runs whole game weeks and checks the money, sales, ratings and report order they produce, then
 * tests the goal rules by calling checkGoal directly. Most tests leave the rival with no cash so
 * that only your own figures change, while one gives it a fortune and lets twenty weeks pass to
 * see it build and buy. The goal tests set sales, cash, rating and ownership by hand. The last two
 * follow the final report to the Game over menu, and the event popups to their effect on cash and
 * on the chosen square.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WeekTest extends GameTestBase {
    /**
     * Read once per test instance from the static GameData.players array.
     */
    final Player you = GameData.players[0];
    final Player rival = GameData.players[1];

    // A custom game whose rival has no cash to act with
    void quietGame() {
        startCustomGame();
        rival.cash = 0;
    }

    void runToReport() {
        framesUntil(46);
        framesUntil(37);
    }

    @Test
    public void aWeekSellsPaysRentAndReports() {
        quietGame();
        final Layout tile = GameData.tiles[0];
        // Clears every demand entry except demand[0] = 50, so the day's trade has one source;
        // owner 1 gives the square to the rival.
        java.util.Arrays.fill(tile.demand, 0);
        tile.demand[0] = 50;
        tile.owner = 1;
        final Piece cafe = tile.slots[0];
        BaseCanvas.build(cafe, 0, 0);
        cafe.displayMode = 7;
        GameData.tiles[22].owner = 0;
        GameData.tiles[2].owner = 0;
        // The rival starts with 0 cash, so its 3 in cash and the square's balance of 3 both come
        // from this one day.
        frames(BaseCanvas.DAY_FRAMES);
        assertEquals(10028, you.cash);
        assertEquals(3, rival.cash);
        assertEquals(3, tile.balance);
        assertEquals(13, you.customers);
        assertEquals(28, cafe.history[3][1]);
        assertEquals(39, cafe.history[3][2]);
        assertEquals(11, cafe.history[3][3]);
        game.maintenanceOff = false;
        runToReport();
        assertEquals(1, game.weekNumber);
        assertEquals(234, you.sales);
        assertEquals(0, cafe.stockLevel);
        assertTrue(cafe.flashing);
        // The expected figure is 10000 + 168 + 200 - 50 = 10318: six days at 28, then 200 added
        // and 50 taken off.
        assertEquals(10000 + 6 * 28 + 200 - 50, you.cash);
        assertEquals(234, cafe.previousSales);
        assertEquals(0, cafe.history[0][1]);
        assertEquals(6 * 28, cafe.history[3][1]);
        assertEquals(30, you.rating);
        assertEquals(0, game.playerOrder[0]);
        // Two RIGHTs reach report category 2; raising the rival's profit and moving LEFT then
        // RIGHT re-sorts the order, which puts player 1 first.
        press(RIGHT, RIGHT);
        assertEquals(2, game.reportCategory);
        rival.profit = 1000;
        press(LEFT, RIGHT);
        assertEquals(1, game.playerOrder[0]);
        // Closing the report moves this week's sales into previousSales and resets sales to 0.
        press(FIRE);
        assertEquals(15, game.gameState);
        assertEquals(234, you.previousSales);
        assertEquals(0, you.sales);
    }

    @Test
    public void rivalsBuildAndBuyWithTheirCash() {
        startCustomGame();
        rival.cash = 1000000;
        game.weekLimit = 100;
        for (int week = 0; week < 20; week++) {
            runToReport();
            press(FIRE);
            frames(30);
            // Popup mode 4 waits for FIRE, so the loop answers it to keep the weeks moving.
            if (game.popupMode == 4) {
                press(FIRE);
                frames(10);
            }
        }
        assertEquals(20, game.weekNumber);
        int built = 0;
        int owned = 0;
        // Counts the squares the rival owns and the rival's slots whose type is not -1, over all
        // 30 squares and their 4 slots each.
        for (int t = 0; t < 30; t++) {
            owned += GameData.tiles[t].owner == 1 ? 1 : 0;
            for (int s = 0; s < 4; s++) {
                built += GameData.tiles[t].slots[s].owner == 1 && GameData.tiles[t].slots[s].type != -1 ? 1 : 0;
            }
        }
        assertTrue(built > 0);
        assertTrue(owned > 0);
        assertTrue(rival.cash < 1000000);
    }

    @Test
    public void customGoalsMetAndNot() {
        quietGame();
        // With the starting goal type, sales of 999 fail a target of 1000 and sales of exactly
        // 1000 pass.
        game.goalTargets[0] = 1000;
        you.sales = 999;
        game.checkGoal();
        assertFalse(game.goalMet);
        you.sales = 1000;
        game.checkGoal();
        assertTrue(game.goalMet);
        // With rival sales at 500, your 1000 fails and your 1500 passes, a lead of exactly the
        // 1000 target.
        game.goalType = 1;
        rival.sales = 500;
        game.checkGoal();
        assertFalse(game.goalMet);
        you.sales = 1500;
        game.checkGoal();
        assertTrue(game.goalMet);
        // Goal type 2 depends on owning square 0 as well as on cash: 400 passes, 399 fails, and
        // level 1 on that square makes 399 pass.
        game.goalType = 2;
        you.cash = 400;
        GameData.tiles[0].owner = 0;
        game.checkGoal();
        assertTrue(game.goalMet);
        you.cash = 399;
        game.checkGoal();
        assertFalse(game.goalMet);
        assertFalse(game.gameOver);
        // Reaching weekLimit sets gameOver even though the goal is still unmet.
        game.weekNumber = game.weekLimit;
        game.checkGoal();
        assertTrue(game.gameOver);
        GameData.tiles[0].level = 1;
        game.checkGoal();
        assertTrue(game.goalMet);
    }

    @Test
    public void scenariosMetAndNot() {
        quietGame();
        // Each row gives the owned squares, rating and cash just short of one of the seven
        // scenarios. The second pass adds 1 to each and is the only pass expected to meet the
        // goal. Each pass calls checkGoal twice, first with sales 100 and startValue reset to -1,
        // then with the values under test, and only the second result is asserted.
        final int[][] below = {{2, 0, 0}, {0, 59, 0}, {0, 0, 19999}, {100, 0, 0}, {0, 69, 0}, {0, 0, 49999},
                {0, 0, 99999}};
        for (int scenario = 0; scenario < 7; scenario++) {
            game.objectiveIndex = scenario;
            game.startValue = -1;
            for (int more = 0; more < 2; more++) {
                for (int t = 0; t < 30; t++) {
                    GameData.tiles[t].owner = t < below[scenario][0] + more ? 0 : -1;
                }
                you.previousRating = 50;
                you.sales = 100;
                game.checkGoal();
                // Scenario 3's 100 owns all 30 squares on both passes, so sales of 149 against 150
                // decide it.
                you.sales = below[scenario][0] == 100 ? 149 + more : 100;
                you.rating = below[scenario][1] + more;
                you.cash = below[scenario][2] + more;
                game.checkGoal();
                assertEquals("scenario " + scenario, more == 1, game.goalMet);
            }
        }
    }

    @Test
    public void theLastWeekGivesTheVerdict() {
        quietGame();
        // A one-week limit makes the first report the last.
        game.weekLimit = 1;
        runToReport();
        assertTrue(game.gameOver);
        press(FIRE);
        assertEquals(45, game.gameState);
        assertEquals("Game over", Menu.title);
        press(FIRE);
        assertEquals(64, game.gameState);
        assertEquals("New game", Menu.itemLabels[0]);
    }

    @Test
    public void eventsPopUpWithTheirEffect() {
        quietGame();
        // From week 3, the report is followed by popup mode 1 and cash of 10500, 500 above the
        // start. The popup then moves to mode 4 after 30 frames, to mode 5 on FIRE, and closes
        // after 10 more frames.
        game.weekNumber = 3;
        runToReport();
        press(FIRE);
        assertEquals(1, game.popupMode);
        assertEquals(10500, you.cash);
        frames(30);
        assertEquals(4, game.popupMode);
        press(FIRE);
        assertEquals(5, game.popupMode);
        frames(10);
        assertEquals(0, game.popupMode);
        game.weekNumber = 7;
        runToReport();
        press(FIRE);
        frames(30);
        // After the week-7 event, MENU brings up the event's square as currentTile, with text in
        // lines[0].
        press(MENU);
        assertSame(game.eventTile, game.currentTile);
        assertTrue(game.lines[0].length() > 0);
    }
}
