/*
 * Moves five rows down to Exit, the last of the six rows, chooses it with -6, and waits until the
 * emulator reports another MIDlet, or none, as current.
 */
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

public class ExitTest {

    @Test
    public void exitRowEndsTheMidlet() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        MenuCanvas menu = GameHarness.mainMenu(midlet);
        GameHarness.press(menu, Canvas.DOWN, 5);
        menu.keyPressed(-6);
        GameHarness.waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
