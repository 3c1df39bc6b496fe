/*
 * Makes every level end as soon as it starts and waits for the won screen after level 3. It then
 * checks the screen's corner colour and that a key leads back to the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WinTest {

    @Test
    public void afterTheLastLevelTheWonScreenShowsAndAKeyLeavesTheGame() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        GameHarness.mainMenu(midlet);
        TowerDefenseCanvas game = GameHarness.newGame(midlet, 0);
        game.shieldTimer = -10;
        // what the key word "itall" does: every level ends as soon as it starts
        game.levelSkipRequested = true;
        // The wait needs all of these together: level 3, gameOver set, screenMode 9, and the game
        // canvas being the current display.
        GameHarness.waitUntil("the won screen", () -> game.level == 3 && game.gameOver
                && midlet.screenMode == 9 && midlet.display.getCurrent() == game);
        game.score = 0;
        assertEquals(0x206020, GameOverTest.corner(game));
        game.keyPressed(Canvas.KEY_NUM5);
        GameHarness.reach(midlet, 1);
    }
}
