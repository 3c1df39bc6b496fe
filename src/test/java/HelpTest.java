/*
 * Walks the help pages from the main menu. It checks the first page's wrapped text, that LEFT on
 * the first page stays there and that -6 turns the page. It also checks that the long second page
 * scrolls one line step at a time and stops at both ends, and that -7 returns to the menu. Finally
 * it checks the About screen's wrapped text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

public class HelpTest {

    /**
     * Element 4 of the text screen's param is its scroll state: [0] the current offset, zero or
     * negative, and [1] the full text height.
     */
    static int[] scroll(MenuCanvas text) {
        return (int[]) ((Object[]) text.param)[4];
    }

    @Test
    public void helpPagesTurnAndScrollWithinTheirTextAndAboutShowsItsText() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        MenuCanvas menu = GameHarness.mainMenu(midlet);
        GameHarness.press(menu, Canvas.DOWN, 3);
        menu.keyPressed(-6);
        MenuCanvas help = GameHarness.reach(midlet, 6);
        assertEquals("Help", ((Object[]) help.param)[1]);
        assertEquals(help.wrapLines(midlet.pages[0], help.getWidth() - 4), ((Object[]) help.param)[2]);
        help.keyPressed(help.getKeyCode(Canvas.LEFT));
        assertEquals(0, midlet.pageIndex);
        help.keyPressed(-6);
        help = GameHarness.reach(midlet, 6);
        assertEquals(1, midlet.pageIndex);
        // the pickups page is longer than the screen: it scrolls a line at a time to its end
        int step = midlet.lineHeight + midlet.lineSpace;
        int visible = help.getHeight() - midlet.lineHeight * 2 - midlet.lineSpace - midlet.border[0].getHeight() * 2;
        int[] s = scroll(help);
        assertTrue(s[1] > visible);
        GameHarness.press(help, Canvas.UP, 1);
        assertEquals(0, s[0]);
        GameHarness.press(help, Canvas.DOWN, 1);
        assertEquals(-step, s[0]);
        GameHarness.press(help, Canvas.DOWN, 100);
        // After many DOWN presses the offset stops at the first step that shows the end of the
        // text: it covers the hidden part, and one step less would not.
        assertTrue(-s[0] >= s[1] - visible && -s[0] - step < s[1] - visible);
        GameHarness.press(help, Canvas.UP, 100);
        assertEquals(0, s[0]);
        help.keyPressed(-6);
        help = GameHarness.reach(midlet, 6);
        help.keyPressed(-6);
        help = GameHarness.reach(midlet, 6);
        // Each -6 advances one page, so two more presses from page 1 land on the last one.
        assertEquals(midlet.pages.length - 1, midlet.pageIndex);
        help.keyPressed(-7);
        menu = GameHarness.reach(midlet, 1);
        GameHarness.press(menu, Canvas.DOWN, 4);
        menu.keyPressed(-6);
        MenuCanvas about = GameHarness.reach(midlet, 8);
        assertEquals(about.wrapLines(midlet.aboutText, about.getWidth() - 4), ((Object[]) about.param)[2]);
        about.keyPressed(-7);
        GameHarness.reach(midlet, 1);
    }
}
