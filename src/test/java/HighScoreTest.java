/*
 * A lost game with 2500 points enters the empty table and opens name entry. There the arrow keys
 * set charNum, -6 adds chars[charNum] to the name, and the star key is pressed between letters.
 * Leaving with -7 stores the name and shows the table with the new row selected; the table is then
 * reached again from the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

public class HighScoreTest {

    static String name(MenuCanvas entry) {
        return (String) ((Object[]) entry.param)[2];
    }

    @Test
    public void aScoreThatEntersTheTableAsksForANameAndShowsItsRow() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        GameHarness.mainMenu(midlet);
        TowerDefenseCanvas game = GameHarness.lostGame(midlet);
        game.score = 2500;
        game.keyPressed(Canvas.KEY_NUM5);
        MenuCanvas entry = GameHarness.reach(midlet, 15);
        GameHarness.press(entry, Canvas.LEFT, 2);
        GameHarness.press(entry, Canvas.UP, 1);
        // LEFT and UP from the first character leave charNum at 0.
        assertEquals(0, midlet.charNum);
        GameHarness.press(entry, Canvas.RIGHT, 2);
        entry.keyPressed(-6);
        GameHarness.press(entry, Canvas.DOWN, 1);
        entry.keyPressed(-6);
        entry.keyPressed(Canvas.KEY_STAR);
        entry.keyPressed(-6);
        // The expected name is chars[2], chosen by the two RIGHT presses, followed by the letter
        // under charNum: of the two letters added after DOWN, the star key took one back.
        assertEquals(String.valueOf(midlet.chars[2]) + midlet.chars[midlet.charNum], name(entry));
        for (int i = 0; i < 20; i++)
            entry.keyPressed(-6);
        // Twenty more -6 presses cannot make the name longer than nameLength.
        assertEquals(midlet.nameLength, name(entry).length());
        entry.keyPressed(-7);
        MenuCanvas table = GameHarness.reach(midlet, 5);
        // The new score is the only row, so it is row 0 and selected.
        assertEquals(0, midlet.selectedScoreIndex);
        assertArrayEquals(new int[] {2500}, midlet.scores);
        assertEquals(name(entry), midlet.scoreNames[0]);
        table.keyPressed(-7);
        MenuCanvas menu = GameHarness.reach(midlet, 1);
        GameHarness.press(menu, Canvas.DOWN, 2);
        menu.keyPressed(-6);
        GameHarness.reach(midlet, 5).keyPressed(-7);
        GameHarness.reach(midlet, 1);
    }
}
