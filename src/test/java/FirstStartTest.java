/*
 * With an empty settings record "d" found when the slideshow ends, the settings screen (state 11)
 * comes up once, and leaving it stores two bytes. Reloading resources then reads those bytes into
 * the sound and vibration flags, and a replayed slideshow goes straight to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Gauge;

import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

public class FirstStartTest {

    @Test
    public void aMissingOrBrokenSettingsRecordAsksForTheSettingsOnce() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        GameHarness.reach(midlet, 3);
        // a broken record, found when the slideshow ends
        midlet.writeRecord("d", new byte[0]);
        GameHarness.reach(midlet, 3).keyPressed(-6);
        MenuCanvas settings = GameHarness.reach(midlet, 11);
        // -6 flips the first row and -7 leaves the screen, so the stored sound byte is 0 while
        // vibration stays 1.
        settings.keyPressed(-6);
        settings.keyPressed(-7);
        GameHarness.reach(midlet, 1);
        assertArrayEquals(new byte[] {0, 1}, midlet.readRecord("d"));
        // the next start reads the stored settings and its slideshow goes straight to the menu
        midlet.soundOn = true;
        midlet.loadResources(new Gauge(null, false, 100, 0));
        assertFalse(midlet.soundOn);
        assertTrue(midlet.vibrationOn);
        assertFalse(midlet.canvas.soundEnabled);
        midlet.screenMode = 3;
        midlet.showScreen();
        GameHarness.reach(midlet, 3).keyPressed(-6);
        GameHarness.reach(midlet, 1);
    }
}
