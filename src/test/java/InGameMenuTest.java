/*
 * Checks that -6 during play stops the game loop and opens the three-row in-game menu, and that
 * the level does not scroll while the menu is open. It also checks that Continue resumes scrolling
 * and that the third row returns to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

public class InGameMenuTest {

    @Test
    public void theBackKeyStopsTheGameForItsMenuAndContinueResumesIt() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        GameHarness.mainMenu(midlet);
        TowerDefenseCanvas game = GameHarness.newGame(midlet, 0);
        // A negative shieldTimer keeps the plane from being lost while the test waits and sleeps.
        game.shieldTimer = -10;
        game.keyPressed(-6);
        MenuCanvas menu = GameHarness.reach(midlet, 2);
        assertArrayEquals(new String[] {"Continue", "Save game", "Main menu"}, (String[]) ((Object[]) menu.param)[1]);
        assertFalse(game.animating);
        int scroll = game.scrollY;
        Thread.sleep(300);
        assertTrue(scroll == game.scrollY);
        menu.keyPressed(-6);
        GameHarness.playing(midlet);
        assertTrue(game.scrollY >= scroll);
        GameHarness.waitUntil("the level scrolls on", () -> game.scrollY > scroll);
        game.keyPressed(-6);
        menu = GameHarness.reach(midlet, 2);
        GameHarness.press(menu, javax.microedition.lcdui.Canvas.DOWN, 2);
        menu.keyPressed(-6);
        GameHarness.reach(midlet, 1);
    }
}
