/*
 * Checks the main menu's six rows, that the selection stops at the first and last rows, and that
 * FIRE on row 2 opens the high score table. It then checks that a list row wider than the screen
 * scrolls sideways to its end and back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

public class MainMenuTest {

    @Test
    public void selectionMovesStopsAtTheEndsAndFireActsOnTheRow() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        MenuCanvas menu = GameHarness.mainMenu(midlet);
        assertArrayEquals(new String[] {"New game", "Options", "High scores", "Help", "About", "Exit"},
                (String[]) ((Object[]) menu.param)[1]);
        GameHarness.press(menu, Canvas.UP, 1);
        assertEquals(0, GameHarness.selected(menu));
        // Nine DOWN presses from row 0 stop at the last row, 5; three UP presses then leave row 2.
        GameHarness.press(menu, Canvas.DOWN, 9);
        assertEquals(5, GameHarness.selected(menu));
        GameHarness.press(menu, Canvas.UP, 3);
        assertEquals(2, GameHarness.selected(menu));
        GameHarness.press(menu, Canvas.FIRE, 1);
        GameHarness.reach(midlet, 5);
        // a row wider than the screen scrolls to its end and back
        midlet.showList(new String[] {"A row far too long to be shown whole on the screen"},
                midlet.selectCommand, midlet.backCommand);
        GameHarness.waitUntil("the long row's list", () -> midlet.display.getCurrent() != menu
                && ((MenuCanvas) midlet.display.getCurrent()).screenMode == 9);
        // Element 4 of the list's param holds each row's scroll state: [0] the row's x offset,
        // zero or negative, and [1] its width.
        int[] row = ((int[][]) ((Object[]) ((MenuCanvas) midlet.display.getCurrent()).param)[4])[0];
        // it turns within three pixels of either end, three steps a tick
        GameHarness.waitUntil("the row's end shows", () -> row[0] + row[1] - menu.getWidth() < 3);
        GameHarness.waitUntil("the row's start shows again", () -> row[0] > -3);
    }
}
