/*
 * Starts a game at the second difficulty row and sets its score, shot count and weapon, then ends
 * the level by hand. It checks that level 2 loads through the loading screen with lives, shot
 * count and weapon kept and the score not lowered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

public class LevelClearedTest {

    @Test
    public void theNextLevelLoadsWithScoreLivesAndWeaponsCarriedOver() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        GameHarness.mainMenu(midlet);
        TowerDefenseCanvas game = GameHarness.newGame(midlet, 1);
        game.shieldTimer = -10;
        game.score = 1234;
        game.shotCount = 4;
        game.weaponType = 1;
        int lives = game.lives;
        // what the key word "legit" does: the level message, and the plane flies off
        game.playerY = game.scrollY + game.getHeight() * 2 + 34;
        game.showMessage = true;
        // State 12 with a MenuCanvas current is the loading screen between levels.
        GameHarness.waitUntil("the loading screen", () -> midlet.screenMode == 12
                && midlet.display.getCurrent() instanceof MenuCanvas);
        GameHarness.playing(midlet);
        assertEquals(2, game.level);
        assertEquals(1, game.levelIndex);
        assertTrue(game.score >= 1234);
        assertEquals(lives, game.lives);
        assertEquals(4, game.shotCount);
        assertEquals(1, game.weaponType);
    }
}
