/*
 * Checks that choosing the stored-game row when the "s" record holds only three bytes deletes that
 * record and leaves the main menu with its six usual rows and no such row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

public class BrokenSaveTest {

    @Test
    public void aSaveThatCannotBeReadIsDroppedWithItsContinueRow() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        MenuCanvas menu = GameHarness.mainMenu(midlet);
        // a damaged record, listed as start-up lists a stored one; the menu shows it once rebuilt
        midlet.writeRecord("s", new byte[] {1, 2, 3});
        // Put at row 0, so once the menu is rebuilt it is the first row and is selected; the trip
        // into Options and back with -7 is what rebuilds it.
        midlet.mainMenuItems = midlet.insertItem(midlet.mainMenuItems, midlet.itemKeys[1], 0);
        GameHarness.press(menu, javax.microedition.lcdui.Canvas.DOWN, 1);
        menu.keyPressed(-6);
        GameHarness.reach(midlet, 4).keyPressed(-7);
        menu = GameHarness.reach(midlet, 1);
        menu.keyPressed(-6);
        menu = GameHarness.reach(midlet, 1);
        assertNull(midlet.readRecord("s"));
        assertArrayEquals(new String[] {"New game", "Options", "High scores", "Help", "About", "Exit"},
                (String[]) ((Object[]) menu.param)[1]);
    }
}
