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
        GameHarness.press(menu, Canvas.DOWN, 9);
        assertEquals(5, GameHarness.selected(menu));
        GameHarness.press(menu, Canvas.UP, 3);
        assertEquals(2, GameHarness.selected(menu));
        GameHarness.press(menu, Canvas.FIRE, 1);
        GameHarness.reach(midlet, 5);
    }
}
