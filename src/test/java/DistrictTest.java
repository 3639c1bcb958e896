/*
 * Tests buying square 0, whose group 0 has a 600 reserve and two unsold squares. The tests cover
 * auctions against player 1, offers to an owner, and paid upgrades. State changes are checked in
 * the static GameData and in the game's state fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DistrictTest extends GameTestBase {
    // From the district view: menu row Buy district
    void buyDistrict() {
        // Menu row 4 starts an auction when the square is unowned, and an offer when it is owned.
        press(MENU, DOWN, DOWN, DOWN, FIRE);
    }

    @Test
    public void auctionWonByYou() {
        startCustomGame();
        GameData.players[1].cash = 1500;
        buyDistrict();
        assertEquals(34, game.gameState);
        // Auction state 34 opens at the group reserve of 600.
        assertEquals(600, game.topBid);
        press(FIRE);
        assertEquals(35, game.gameState);
        assertEquals(0, game.highlightedPlayer);
        press(MENU);
        // minRaise(600) is 60, so the bid becomes 660 and the turn passes to player 1.
        assertEquals(660, game.topBid);
        assertEquals(1, game.highlightedPlayer);
        frames(25);
        // Player 1 passes with 1500 cash, so player 0 pays 660 and the group's unsold count drops
        // from 2 to 1.
        assertEquals(-1, GameData.players[1].bid);
        assertEquals(36, game.gameState);
        assertEquals(0, game.selectedPlayer);
        assertEquals(0, GameData.tiles[0].owner);
        assertEquals(10000 - 660, GameData.players[0].cash);
        assertEquals(1, GameData.groups[0][2]);
        press(FIRE);
        assertEquals(15, game.gameState);
    }

    @Test
    public void auctionEverybodyPasses() {
        startCustomGame();
        GameData.players[1].cash = 1000;
        buyDistrict();
        press(FIRE, BACK);
        assertEquals(-1, GameData.players[0].bid);
        frames(25);
        assertEquals(36, game.gameState);
        // With every bid at -1 there is no winner, the square stays unowned, and the unsold count
        // stays 2.
        assertEquals(-1, game.selectedPlayer);
        assertEquals(-1, GameData.tiles[0].owner);
        assertEquals(2, GameData.groups[0][2]);
    }

    @Test
    public void rivalOutbidsYouWithinWhatTheSquareIsWorthAndYourCash() {
        startCustomGame();
        GameData.players[0].cash = 700;
        buyDistrict();
        press(FIRE, MENU);
        frames(25);
        // Player 1 answers 660 with 660 + minRaise(660) = 720.
        assertEquals(720, GameData.players[1].bid);
        assertEquals(0, game.highlightedPlayer);
        press(MENU);
        // The next raise, 720 + 70 = 790, is more than the 700 cash, so prompt 1 comes up. Passing
        // lets player 1 win at 720.
        assertEquals(1, game.promptMode);
        press(FIRE, BACK);
        assertEquals(36, game.gameState);
        assertEquals(1, GameData.tiles[0].owner);
        assertEquals(10000 - 720, GameData.players[1].cash);
    }

    @Test
    public void offerAcceptedAtValueAndRefusedBelow() {
        startCustomGame();
        GameData.tiles[0].owner = 1;
        GameData.tiles[0].level = 1;
        buyDistrict();
        assertEquals(25, game.gameState);
        assertEquals(600, GameData.players[0].offer);
        // With player 1 owning the square at level 1, the offer starts at 600. Four RIGHT presses
        // are turned down, and five reach 1100, which moves from player 0 to player 1.
        press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(26, game.gameState);
        assertTrue(game.lines[1].contains("down"));
        assertEquals(1, GameData.tiles[0].owner);
        press(FIRE);
        buyDistrict();
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(0, GameData.tiles[0].owner);
        assertEquals(10000 - 1100, GameData.players[0].cash);
        assertEquals(10000 + 1100, GameData.players[1].cash);
    }

    @Test
    public void upgradesBoughtAtTheirCost() {
        startCustomGame();
        press(MENU, DOWN, DOWN, FIRE);
        // Without ownership the upgrade row only shows message state 26. Once player 0 owns the
        // square it opens upgrade state 17.
        assertEquals(26, game.gameState);
        press(FIRE);
        GameData.tiles[0].owner = 0;
        press(MENU, DOWN, DOWN, FIRE);
        assertEquals(17, game.gameState);
        press(RIGHT);
        assertFalse(game.maintenanceOff);
        press(DOWN, RIGHT, DOWN, DOWN, DOWN, DOWN, RIGHT);
        // The chosen upgrade costs 600. Cash of 500 gets refusal prompt 1 and leaves signMask at
        // 0.
        assertEquals(600, game.currentTile.upgradeCost);
        GameData.players[0].cash = 500;
        press(FIRE);
        assertEquals(1, game.promptMode);
        assertEquals(0, game.currentTile.signMask);
        press(FIRE);
        GameData.players[0].cash = 1000;
        press(FIRE);
        assertEquals(400, GameData.players[0].cash);
        // Paying 600 out of 1000 sets all eight bits of signMask and poleMask, raises the level to
        // 2 and clears upgradeCost.
        assertEquals(255, game.currentTile.signMask);
        assertEquals(255, game.currentTile.poleMask);
        assertEquals(0, game.currentTile.roadMask);
        assertEquals(2, game.currentTile.level);
        assertEquals(0, game.currentTile.upgradeCost);
        press(RIGHT);
        assertEquals(0, game.currentTile.upgradeCost);
        press(BACK);
        assertEquals(15, game.gameState);
    }
}
