/*
 * Starts a new game with argument 0 and drives it through key presses. It checks that the plane
 * moves and stops on release, and that a bomb falls. It then checks that scrolling brings in
 * enemies, towers, automatic gunfire and decorations.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

    @Test
    public void keysMoveThePlaneAndDropBombsWhileTheLevelScrollsIn() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        GameHarness.mainMenu(midlet);
        TowerDefenseCanvas game = GameHarness.newGame(midlet, 0);
        // The start position is kept so that movement is measured from it rather than from a fixed
        // coordinate.
        int x = game.playerX;
        game.keyPressed(game.getKeyCode(Canvas.RIGHT));
        GameHarness.waitUntil("the plane moves right", () -> game.playerX > x);
        game.keyReleased(game.getKeyCode(Canvas.RIGHT));
        // Releasing the key must zero velX at once, so the plane stops instead of drifting.
        assertEquals(0, game.velX);
        game.keyPressed(Canvas.KEY_NUM5);
        GameHarness.waitUntil("a bomb falls", () -> game.bombHead != null);
        // scrollY is sampled after the bomb and compared once enemies, towers and shots exist,
        // which proves the level kept scrolling in the meantime.
        int scroll = game.scrollY;
        GameHarness.waitUntil("enemies and towers scroll in", () -> game.enemyHead != null && game.towerHead != null);
        GameHarness.waitUntil("the guns fire by themselves", () -> game.shotHead != null);
        assertTrue(game.scrollY > scroll);
        assertNotNull(game.decorationHead);
    }
}
