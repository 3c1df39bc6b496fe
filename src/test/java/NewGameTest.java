/*
 * Chooses the third difficulty row and checks that the game starts on level 1 with difficulty 3,
 * its 56 rows loaded, running, not over and shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void theChosenDifficultyStartsTheFirstLevel() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        GameHarness.mainMenu(midlet);
        TowerDefenseCanvas game = GameHarness.newGame(midlet, 2);
        assertEquals(3, game.difficulty);
        assertEquals(1, game.level);
        assertEquals(56, game.rowCount);
        assertTrue(game.running && !game.gameOver);
        assertTrue(game.isShown());
    }
}
