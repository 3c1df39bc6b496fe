/*
 * Saves from the in-game menu and reads the record "s" back field by field. It checks that
 * repeated saves keep exactly one Continue entry in the main menu. It then checks that continuing
 * restores the saved values over later changes to the live game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

public class SaveTest {

    /** In the game: the in-game menu, Save game, and back in the main menu. */
    static MenuCanvas save(AttackMissionBS midlet, TowerDefenseCanvas game) throws Exception {
        game.keyPressed(-6);
        MenuCanvas menu = GameHarness.reach(midlet, 2);
        GameHarness.press(menu, Canvas.DOWN, 1);
        menu.keyPressed(-6);
        return GameHarness.reach(midlet, 1);
    }

    @Test
    public void aSavedGameIsContinuedFromTheMainMenu() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        GameHarness.mainMenu(midlet);
        TowerDefenseCanvas game = GameHarness.newGame(midlet, 1);
        game.shieldTimer = -10;
        game.score = 4321;
        game.shotCount = 4;
        game.weaponType = 2;
        game.lives = 5;
        // what the level start saved is what a save stores
        game.loadNextLevel(new javax.microedition.lcdui.Gauge(null, false, 100, 0));
        MenuCanvas menu = save(midlet, game);
        // The main menu's items sit in param[1], and after a save Continue is its first entry.
        assertEquals("Continue", ((String[]) ((Object[]) menu.param)[1])[0]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(midlet.readRecord("s")));
        assertEquals(2, in.readByte());
        assertEquals(2, in.readUnsignedByte());
        assertEquals(5, in.readUnsignedByte());
        assertEquals(4321, in.readInt());
        // The test never sets 7500; it is whatever loadNextLevel stored. Changing the level setup
        // changes this expected value.
        assertEquals(7500, in.readInt());
        assertEquals(4, in.readInt());
        assertEquals(2, in.readInt());
        // This byte is read only to move past it; its value is not checked.
        in.readUnsignedByte();
        assertEquals(1, in.readUnsignedByte());
        // A read of -1 shows the record ends right after these fields, with no trailing data.
        assertEquals(-1, in.read());
        assertNull(game.hudBar);

        // saving again keeps a single Continue row
        menu.keyPressed(-6);
        GameHarness.playing(midlet);
        menu = save(midlet, game);
        // Seven entries remain after the second save, and removeItem drops exactly one of them for
        // "Continue".
        assertEquals(7, midlet.mainMenuItems.length);
        assertEquals(1, midlet.mainMenuItems.length - midlet.removeItem(midlet.mainMenuItems, "Continue").length);

        // Score and level are changed after saving, so the checks below prove Continue restores
        // the stored values and not the live ones.
        game.score = 0;
        game.level = 9;
        menu.keyPressed(-6);
        GameHarness.playing(midlet);
        assertEquals(2, game.level);
        assertEquals(2, game.difficulty);
        assertEquals(4321, game.score);
        assertEquals(5, game.lives);
        assertEquals(4, game.shotCount);
        assertEquals(2, game.weaponType);
    }
}
