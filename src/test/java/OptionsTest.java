/*
 * Opens Options and toggles each row with -6: the first turns the canvas sound off, and the second
 * turns vibration off and then on again, with each label showing the current state. Leaving with
 * -7 stores the settings record "d" as one byte per setting, 0 for sound off and 1 for vibration
 * on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

public class OptionsTest {

    /**
     * Element 1 of a list's param is its array of row labels.
     */
    static String[] rows(MenuCanvas list) {
        return (String[]) ((Object[]) list.param)[1];
    }

    @Test
    public void optionsToggleSoundAndVibrationForTheGameAndStoreThem() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        MenuCanvas menu = GameHarness.mainMenu(midlet);
        GameHarness.press(menu, Canvas.DOWN, 1);
        menu.keyPressed(-6);
        MenuCanvas options = GameHarness.reach(midlet, 4);
        assertArrayEquals(new String[] {"Sound: on", "Vibration: on"}, rows(options));
        options.keyPressed(-6);
        assertFalse(midlet.canvas.soundEnabled);
        GameHarness.press(options, Canvas.DOWN, 1);
        options.keyPressed(-6);
        assertFalse(midlet.canvas.vibrateEnabled);
        assertArrayEquals(new String[] {"Sound: off", "Vibration: off"}, rows(options));
        options.keyPressed(-6);
        assertTrue(midlet.canvas.vibrateEnabled);
        options.keyPressed(-7);
        GameHarness.reach(midlet, 1);
        assertArrayEquals(new byte[] {0, 1}, midlet.readRecord("d"));
    }
}
