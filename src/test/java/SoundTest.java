/*
 * Checks that collecting a pickup starts its sound once while sound is on, and not at all after
 * the options screen toggles sound. A dynamic proxy implementing Player is put in hiNotePlayer and
 * counts start calls in the static starts. pickupSound resets that count before each run.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

public class SoundTest {

    /**
     * The field is static because the proxy's lambda cannot change a captured local variable.
     */
    static int starts;

    /** A player that only counts how often it is started. */
    static Player countingPlayer() {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("start"))
                        starts++;
                    // Methods returning int or long must get a boxed zero, since a proxy returning
                    // null for a primitive type throws NullPointerException. Every other call gets
                    // null.
                    return method.getReturnType() == int.class ? (Object) 0 : method.getReturnType() == long.class ? (Object) 0L : null;
                });
    }

    /** In a new game, a pickup under the plane; returns how often its sound started. */
    static int pickupSound(AttackMissionBS midlet) throws Exception {
        TowerDefenseCanvas game = GameHarness.newGame(midlet, 0);
        game.shieldTimer = -10;
        game.isBusy = false;
        game.hiNotePlayer = countingPlayer();
        starts = 0;
        int score = game.score;
        // The pickup is placed just below the plane, so it is collected without any steering.
        game.pickupHead = new GridNode(game, game.playerX, game.playerY + 8, 4, 0, 0);
        // Collection is detected by the score rising by at least 25.
        GameHarness.waitUntil("the pickup is taken", () -> game.score >= score + 25);
        game.keyPressed(-6);
        MenuCanvas menu = GameHarness.reach(midlet, 2);
        // Two steps down in the in-game menu leads back to the main menu, screen 1, which
        // toggleSound expects to find next.
        GameHarness.press(menu, Canvas.DOWN, 2);
        menu.keyPressed(-6);
        return starts;
    }

    static void toggleSound(AttackMissionBS midlet) throws Exception {
        MenuCanvas menu = GameHarness.reach(midlet, 1);
        // One step down opens the options screen 4. The two key presses there change the sound
        // setting and leave it.
        GameHarness.press(menu, Canvas.DOWN, 1);
        menu.keyPressed(-6);
        MenuCanvas options = GameHarness.reach(midlet, 4);
        options.keyPressed(-6);
        options.keyPressed(-7);
    }

    @Test
    public void gameSoundsPlayOnlyWithSoundOn() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        GameHarness.mainMenu(midlet);
        assertEquals(1, pickupSound(midlet));
        toggleSound(midlet);
        // Zero starts on the second run proves the toggle silenced the pickup sound.
        assertEquals(0, pickupSound(midlet));
    }
}
