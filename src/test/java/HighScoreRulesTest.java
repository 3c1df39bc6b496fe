/*
 * Starting from an empty table, seven scores are added out of order. Only the five highest stay,
 * sorted high to low with each name moved along with its score, and readScores restores the same
 * table from the store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class HighScoreRulesTest {

    static AttackMissionBS midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = GameHarness.start();
        GameHarness.reach(midlet, 3);
    }

    @Test
    public void theTableKeepsFiveRowsHigherFirstWithNamesInStepAndIsStored() {
        midlet.scores = new int[0];
        midlet.scoreNames = new String[0];
        // 5, one past the last row, means a score would not enter.
        assertEquals(5, midlet.scoreRank(0));
        int[] entered = {300, 100, 500, 200, 400, 600, 50};
        for (int i = 0; i < entered.length; i++)
            midlet.addScore("P" + entered[i], entered[i]);
        assertArrayEquals(new int[] {600, 500, 400, 300, 200}, midlet.scores);
        assertArrayEquals(new String[] {"P600", "P500", "P400", "P300", "P200"}, midlet.scoreNames);
        // A score equal to the lowest, 200, does not enter; 250 would take row 4.
        assertEquals(5, midlet.scoreRank(200));
        assertEquals(4, midlet.scoreRank(250));
        assertEquals(0, midlet.scoreRank(601));
        midlet.scores = new int[0];
        midlet.scoreNames = new String[0];
        midlet.readScores();
        assertArrayEquals(new int[] {600, 500, 400, 300, 200}, midlet.scores);
        assertArrayEquals(new String[] {"P600", "P500", "P400", "P300", "P200"}, midlet.scoreNames);
    }
}
