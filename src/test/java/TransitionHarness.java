import javax.microedition.lcdui.Image;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;
import com.jalderia.bsmenu2midp2.sony.MenuMidlet;

/** Walks the start-up path, into the game and back, with one transition effect chosen. */
class TransitionHarness {

    static void walk(int fadeType) throws Exception {
        // Set before the MIDlet starts, so every screen uses this effect.
        MenuMidlet.fadeType = fadeType;
        AttackMissionBS midlet = GameHarness.start();
        MenuCanvas menu = GameHarness.mainMenu(midlet);
        // once the effect has run, the menu shows drawn in full on its background
        Image screen = Image.createImage(menu.getWidth(), menu.getHeight());
        int[] pixel = new int[1];
        GameHarness.waitUntil("the menu shows on its background", () -> {
            menu.paint(screen.getGraphics());
            // Samples only the pixel at (2, 2).
            screen.getRGB(pixel, 0, 1, 2, 2, 1, 1);
            // The alpha byte is masked off before comparing with the background colour.
            return (pixel[0] & 0xffffff) == midlet.backColor;
        });
        TowerDefenseCanvas game = GameHarness.newGame(midlet, 0);
        game.shieldTimer = -10;
        game.keyPressed(-6);
        // Selecting the first item of the in-game menu returns to the game.
        GameHarness.reach(midlet, 2).keyPressed(-6);
        GameHarness.playing(midlet);
    }
}
