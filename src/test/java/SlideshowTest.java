import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

public class SlideshowTest {

    @Test
    public void aKeySkipsToTheLastFrameThenTheMenuFollows() throws Exception {
        AttackMissionBS midlet = GameHarness.start();
        // Screen mode 3 is the opening slideshow.
        MenuCanvas slideshow = GameHarness.reach(midlet, 3);
        Object[] param = (Object[]) slideshow.param;
        Image[][] frames = (Image[][]) param[0];
        // state[0] picks the animation and state[2] the frame within it.
        int[] state = (int[]) param[2];
        // One frame array for each animation prefix.
        assertEquals(midlet.animationPrefixes.length, frames.length);
        assertEquals(3, frames[0].length);
        // Key 5 jumps straight to the last frame.
        slideshow.keyPressed(Canvas.KEY_NUM5);
        // the frame index moves before the frame is loaded, so wait for both
        GameHarness.waitUntil("the last frame", () -> state[2] == frames[state[0]].length - 1
                && frames[state[0]][frames[state[0]].length - 1] != null);
        // with no settings stored yet, the first start asks for them, then the main menu follows
        GameHarness.reach(midlet, 11).keyPressed(-7);
        GameHarness.reach(midlet, 1);
    }
}
