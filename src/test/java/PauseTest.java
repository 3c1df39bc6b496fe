/*
 * One game, with shieldTimer set before play, serves both tests. The first pauses and restarts the
 * MIDlet and checks that the game comes back paused with its loop stopped. It then types key words
 * that each change a game field while the view stays put, resumes through the in-game menu and
 * waits for the smart bomb and for level 2. The second feeds keys straight to matchKeySequence to
 * show that a wrong key breaks a word and that matching needs the pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    static AttackMissionBS midlet;
    static TowerDefenseCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        midlet = GameHarness.start();
        GameHarness.mainMenu(midlet);
        game = GameHarness.newGame(midlet, 0);
        game.shieldTimer = 100;
    }

    /** Types a word on the keypad, a letter a key, as the game receives it. */
    static void type(String word) {
        for (int i = 0; i < word.length(); i++)
            game.keyPressed(Canvas.KEY_NUM0 + "22233344455566677778889999".charAt(word.charAt(i) - 'a') - '0');
    }

    @Test
    public void anInterruptedGameComesBackPausedAndKeyWordsApply() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue(game.paused);
        GameHarness.waitUntil("the loop stops", () -> !game.workerThread.isAlive());
        int scroll = game.scrollY;
        type("armor");
        assertEquals(-10, game.shieldTimer);
        type("round");
        assertEquals(5, game.shotCount);
        type("multi");
        assertEquals(2, game.weaponType);
        type("flame");
        assertEquals(5, game.spreadCount);
        type("drone");
        assertTrue(game.droneOn);
        type("smart");
        assertTrue(game.smartBombRequested);
        type("legit");
        assertTrue(game.showMessage);
        // Typing while paused changes fields, but the level does not scroll.
        assertEquals(scroll, game.scrollY);
        // back to play through the in-game menu, where the level ends
        game.keyPressed(-6);
        GameHarness.reach(midlet, 2).keyPressed(-6);
        GameHarness.playing(midlet);
        assertFalse(game.paused);
        GameHarness.waitUntil("the smart bomb goes off", () -> !game.smartBombRequested);
        GameHarness.waitUntil("the next level", () -> game.level == 2);
    }

    @Test
    public void aWordMatchesOnlyWhenItsKeysArriveInOrder() throws Exception {
        game.paused = true;
        game.patternPtr = 0;
        int itall = 5;
        assertEquals(-1, game.matchKeySequence(Canvas.KEY_NUM4));
        assertEquals(-1, game.matchKeySequence(Canvas.KEY_NUM8));
        assertEquals(-1, game.matchKeySequence(Canvas.KEY_NUM2));
        assertEquals(-1, game.matchKeySequence(Canvas.KEY_NUM5));
        // a wrong key breaks the word; it must start again
        assertEquals(-1, game.matchKeySequence(Canvas.KEY_NUM1));
        int found = -1;
        // After the break, the full key sequence returns the word's index, 5; with the pause off,
        // the same first key returns -1.
        for (char key : "48255".toCharArray())
            found = game.matchKeySequence(Canvas.KEY_NUM0 + key - '0');
        assertEquals(itall, found);
        game.paused = false;
        assertEquals(-1, game.matchKeySequence(Canvas.KEY_NUM4));
    }
}
