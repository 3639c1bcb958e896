/*
 * Walks the new-game menus from the main menu by key presses and checks the fields GameScreen sets
 * at each step. One path picks a preset objective, an avatar and a rival count, then checks the
 * starting board. Another sets a custom goal and checks the shorter week limit and the single
 * rival. The third pushes the goal values against their lower and upper bounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameTestBase {
    @Test
    public void scenarioSetUpStartsPlay() {
        toMainMenu();
        press(FIRE);
        assertEquals(8, game.gameState);
        press(FIRE);
        assertEquals(9, game.gameState);
        // Two DOWNs from the first entry select objective 2, whose title screen reads Nest Egg;
        // BACK then returns to state 9.
        press(DOWN, DOWN, FIRE);
        assertEquals(2, game.objectiveIndex);
        assertEquals(26, game.gameState);
        assertEquals("Nest Egg", Menu.title);
        press(BACK);
        assertEquals(9, game.gameState);
        press(FIRE, FIRE);
        assertEquals(31, game.gameState);
        press(DOWN, FIRE);
        assertEquals(1, GameData.players[0].avatar);
        assertEquals(30, game.gameState);
        press(DOWN, FIRE);
        assertEquals(2, game.rivalCount);
        // Set-up finishes over several frames, so the board is checked only once state 15 is
        // reached.
        framesUntil(15);
        assertEquals(1, GameData.players[2].active);
        assertNotEquals(1, GameData.players[1].avatar);
        assertNotEquals(GameData.players[1].avatar, GameData.players[2].avatar);
        assertEquals(10000, GameData.players[0].cash);
        assertEquals(0, game.weekNumber);
        assertEquals(0, game.objectiveIndex);
        assertEquals(10, game.weekLimit);
        // Each of the 30 squares starts with owner -1.
        for (int t = 0; t < 30; t++) {
            assertEquals(-1, GameData.tiles[t].owner);
        }
        assertEquals(3, GameData.groups[1][2]);
    }

    @Test
    public void customGoalSetUpStartsPlay() {
        toMainMenu();
        press(FIRE, DOWN, FIRE);
        assertEquals(41, game.gameState);
        assertEquals(3, game.gameMode);
        press(RIGHT, RIGHT, DOWN, RIGHT, DOWN, LEFT, FIRE);
        assertEquals(2, game.goalType);
        assertEquals(10000, game.goalTargets[0]);
        // A custom goal leaves objectiveIndex at -1, in place of a preset number.
        assertEquals(-1, game.objectiveIndex);
        assertEquals(31, game.gameState);
        press(BACK);
        assertEquals(41, game.gameState);
        press(FIRE, FIRE, FIRE);
        framesUntil(15);
        assertEquals(1, game.rivalCount);
        assertEquals(0, GameData.players[2].active);
        assertEquals(5, game.weekLimit);
    }

    @Test
    public void customGoalValuesStayWithinLimits() {
        toMainMenu();
        press(FIRE, DOWN, FIRE);
        press(LEFT);
        assertEquals(0, game.statOption);
        // LEFT at option 0 stays at 0, and three RIGHTs stop at 2, so the option is clamped to
        // 0..2 rather than wrapping.
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(2, game.statOption);
        press(DOWN, LEFT);
        assertEquals(5000, game.statValues[2]);
        // Forty presses overrun the range; the value stops at 1000000, and one LEFT then takes off
        // a step of 50000.
        for (int i = 0; i < 40; i++) {
            press(RIGHT);
        }
        assertEquals(1000000, game.statValues[2]);
        press(LEFT);
        assertEquals(950000, game.statValues[2]);
        press(DOWN, DOWN, DOWN);
        assertEquals(2, game.statRow);
        // Twelve presses each way are more than the row needs, showing statValues[3] held between
        // 5 and 50.
        for (int i = 0; i < 12; i++) {
            press(RIGHT);
        }
        assertEquals(50, game.statValues[3]);
        for (int i = 0; i < 12; i++) {
            press(LEFT);
        }
        assertEquals(5, game.statValues[3]);
        // Three UPs from row 2 end at row 0, so the row is clamped at its lower end too.
        press(UP, UP, UP);
        assertEquals(0, game.statRow);
        assertTrue(game.statValues[0] == 5000);
    }
}
