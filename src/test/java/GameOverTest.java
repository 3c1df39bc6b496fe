/*
 * Loses a game through the harness and checks the lost screen by its corner colour. It then
 * presses 5 and checks that the game gives way to the main menu with its HUD released and the
 * canvas no longer shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameOverTest {

    /** The colour the game screen shows at its top left corner. */
    static int corner(TowerDefenseCanvas game) {
        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // Paints the whole screen off screen and reads the one pixel at (2, 2); the mask drops the
        // alpha byte so it compares as plain RGB.
        screen.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void losingTheLastLifeShowsTheLostScreenAndAKeyLeavesTheGame() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        GameHarness.mainMenu(midlet);
        TowerDefenseCanvas game = GameHarness.lostGame(midlet);
        // A score of 0 does not enter the table, so the key leads to the menu rather than to name
        // entry.
        game.score = 0;
        assertEquals(0x602020, corner(game));
        game.keyPressed(Canvas.KEY_NUM5);
        GameHarness.reach(midlet, 1);
        assertNull(game.hudBar);
        assertTrue(!game.isShown());
    }
}
