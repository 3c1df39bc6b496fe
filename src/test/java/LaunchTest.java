/*
 * Checks the loading screen's ship and the text wrapping done at start-up. shipTop paints a fresh
 * loading screen for a gauge value and scans the middle column downwards for the first pixel of
 * the ship colour 0x3060ff, returning -1 if there is none. The ship's top sits at the gauge's
 * share of the height, measured up from the bottom, and a square ship image gives the same row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

public class LaunchTest {

    /** The top row where the loading screen shows the ship's colour, in the middle column. */
    static int shipTop(AttackMissionBS midlet, int value) {
        MenuCanvas loading = new MenuCanvas(12, new Object[] {new Gauge(null, false, 100, value), new int[] {13, 3}});
        // Full screen, so the painted height matches the canvas height the expected rows are
        // computed from.
        loading.setFullScreenMode(true);
        Image screen = Image.createImage(loading.getWidth(), loading.getHeight());
        loading.paint(screen.getGraphics());
        int[] pixel = new int[1];
        for (int y = 0; y < screen.getHeight(); y++) {
            screen.getRGB(pixel, 0, 1, screen.getWidth() / 2, y, 1, 1);
            if ((pixel[0] & 0xffffff) == 0x3060ff)
                return y;
        }
        return -1;
    }

    @Test
    public void loadingScreenShowsTheShipClimbingThenTheTextsAreWrapped() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        GameHarness.reach(midlet, 3);
        int height = midlet.canvas.getHeight();
        // For a height of 320, gauge 25 gives 320 - 80 = 240 and gauge 75 gives 320 - 240 = 80.
        assertEquals(height - height * 25 / 100, shipTop(midlet, 25));
        assertEquals(height - height * 75 / 100, shipTop(midlet, 75));
        // prepareTexts wrapped the long win message to the screen width
        String win = midlet.canvas.menuItems[4];
        assertTrue(win.indexOf('\n') > 0);
        for (String line : win.split("\n"))
            assertTrue(midlet.canvas.measureText(line) <= midlet.canvas.getWidth());
        // a ship image no wider than tall shows whole above its trail
        Image square = Image.createImage(34, 34);
        Graphics g = square.getGraphics();
        g.setColor(0x3060ff);
        g.fillRect(0, 0, 34, 34);
        ((TowerDefenseCanvas) midlet.canvas).shipImage = square;
        assertEquals(height - height * 25 / 100, shipTop(midlet, 25));
    }
}
