import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

/**
 * Starts AttackMissionBS in MicroEmulator's headless device, with the system class loader so that
 * a test reaches the very objects the MIDlet made, and waits on its screens. Each test class runs
 * in a JVM of its own (see the surefire settings), so each starts with empty record stores.
 */
class GameHarness {

    static AttackMissionBS start() throws Exception {
        // The system class loader makes the MIDlet's classes the test's own, so a test can read
        // and set their fields directly.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "AttackMissionBS"});
        waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof AttackMissionBS);
        return (AttackMissionBS) MIDletBridge.getCurrentMIDlet();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, Condition condition) throws Exception {
        // Twenty seconds leaves room for a slow start, and polling every 20 ms returns soon after
        // the condition holds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting until " + what + (MIDletBridge.getCurrentMIDlet() instanceof AttackMissionBS
                        ? ", in state " + ((AttackMissionBS) MIDletBridge.getCurrentMIDlet()).screenMode : ""));
            Thread.sleep(20);
        }
    }

    /** The MenuCanvas mode that shows each menu state (see MenuMidlet), -1 for the game. */
    static final int[] MODES = {12, 9, 9, 1, 9, 3, 10, 12, 10, -1, 9, 9, 12, 12, 12, 11};

    /** Waits for menu state, then for its screen to be current and running. */
    static MenuCanvas reach(AttackMissionBS midlet, int state) throws Exception {
        // The screen's own mode and running flag are checked too, so no key is pressed on a screen
        // that is not yet current and running.
        waitUntil("state " + state, () -> midlet.screenMode == state
                && midlet.display.getCurrent() instanceof MenuCanvas
                && ((MenuCanvas) midlet.display.getCurrent()).screenMode == MODES[state]
                && ((MenuCanvas) midlet.display.getCurrent()).running);
        return (MenuCanvas) midlet.display.getCurrent();
    }

    /** Starts the MIDlet and goes past the slideshow and the first-start settings to the menu. */
    static MenuCanvas mainMenu(AttackMissionBS midlet) throws Exception {
        // On first start the settings screen follows the slideshow, and key -7 leaves it with the
        // defaults that OptionsTest expects.
        reach(midlet, 3).keyPressed(Canvas.KEY_NUM5);
        reach(midlet, 11).keyPressed(-7);
        return reach(midlet, 1);
    }

    /** From the main menu: New game, the difficulty row, then waits for the running game. */
    static TowerDefenseCanvas newGame(AttackMissionBS midlet, int difficultyRow) throws Exception {
        MenuCanvas menu = reach(midlet, 1);
        menu.keyPressed(-6);
        MenuCanvas difficulty = reach(midlet, 10);
        // Rows count from 0; row 2 gives difficulty 3, as NewGameTest checks.
        press(difficulty, Canvas.DOWN, difficultyRow);
        difficulty.keyPressed(-6);
        return playing(midlet);
    }

    /** A new game whose last life is lost: waits for the lost screen. */
    static TowerDefenseCanvas lostGame(AttackMissionBS midlet) throws Exception {
        TowerDefenseCanvas game = newGame(midlet, 0);
        // One life and no health make the next loop tick lose the last life.
        game.lives = 1;
        game.health = 0;
        // the level loader finds no level 11 after a lost game: the lost screen
        waitUntil("the lost screen", () -> game.level == 11 && game.gameOver
                && midlet.screenMode == 9 && midlet.display.getCurrent() == game);
        return game;
    }

    /** Waits until the game screen is current with its loop running. */
    static TowerDefenseCanvas playing(AttackMissionBS midlet) throws Exception {
        TowerDefenseCanvas game = (TowerDefenseCanvas) midlet.canvas;
        // The worker thread must be alive as well, since animating alone may be set before the
        // loop has started.
        waitUntil("the game runs", () -> midlet.screenMode == 9 && midlet.display.getCurrent() == game
                && game.animating && game.workerThread != null
                && game.workerThread.isAlive());
        return game;
    }

    static void press(MenuCanvas screen, int gameAction, int times) {
        // Key codes come from the screen, so each game action maps as that device maps it.
        for (int i = 0; i < times; i++)
            screen.keyPressed(screen.getKeyCode(gameAction));
    }

    static int selected(MenuCanvas list) {
        // Element [2][0] of a list screen's param holds its selected row.
        return ((int[]) ((Object[]) list.param)[2])[0];
    }
}
