import com.jalderia.bsmenu2midp2.sony.MenuMidlet;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;

public class AttackMissionBS extends MenuMidlet implements CommandListener {

    private boolean flipped;

    public AttackMissionBS() {
        super(new TowerDefenseCanvas(), true, true, new int[]{0xffffff, 0x000000});
    }

    @Override
    public void paintProgressBar(Graphics g, int loadProgress) {
        g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        g.setColor(0xffffff);
        try {
            // The wrapped loading text is only drawn once the canvas reports loaded; any failure
            // here is swallowed so the bar still paints.
            if (((TowerDefenseCanvas) this.canvas).loaded == true) {
                this.canvas.drawText(g, this.canvas.menuItems[6], this.glyph, this.canvas.getWidth() / 2, this.canvas.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } catch (Exception e) {
        }

        // Rows of the trail image are stacked from the bottom up to just below the ship, one
        // every quarter ship height, forming a trail that grows with loadProgress (0 to 100).
        for (int yy = this.canvas.getHeight(); yy > this.canvas.getHeight() - ((this.canvas.getHeight() * loadProgress) / 100) + ((TowerDefenseCanvas) this.canvas).shipImage.getHeight() / 2; yy -= ((TowerDefenseCanvas) this.canvas).shipImage.getHeight() / 4) {
            // The clip is one ship height square, so only that slice of the trail image shows;
            // the image is drawn a full ship height further left to pick its frame.
            g.setClip(this.canvas.getWidth() / 2 - ((TowerDefenseCanvas) this.canvas).shipImage.getHeight() / 2, yy, ((TowerDefenseCanvas) this.canvas).shipImage.getHeight(), ((TowerDefenseCanvas) this.canvas).shipImage.getHeight());
            g.drawImage(((TowerDefenseCanvas) this.canvas).trailImage, this.canvas.getWidth() / 2 - ((TowerDefenseCanvas) this.canvas).shipImage.getHeight() * 3 / 2, yy, Graphics.TOP | Graphics.LEFT);
        }

        // A ship image wider than tall is clipped to a square centred column, so only its middle
        // frame shows: the level ship of the three-frame strip the game draws.
        if (((TowerDefenseCanvas) this.canvas).shipImage.getWidth() > ((TowerDefenseCanvas) this.canvas).shipImage.getHeight()) {
            g.setClip(this.canvas.getWidth() / 2 - ((TowerDefenseCanvas) this.canvas).shipImage.getHeight() / 2, 0, ((TowerDefenseCanvas) this.canvas).shipImage.getHeight(), this.canvas.getHeight());
            g.drawImage(((TowerDefenseCanvas) this.canvas).shipImage, this.canvas.getWidth() / 2 - ((TowerDefenseCanvas) this.canvas).shipImage.getWidth() / 2, this.canvas.getHeight() - ((this.canvas.getHeight() * loadProgress) / 100), Graphics.TOP | Graphics.LEFT);
        } else {
            // The clip left from the last trail slice is lifted so the whole ship shows. Shift
            // binds looser than minus, so this is (width - shipWidth) / 2, the centred left edge.
            g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            g.drawImage(((TowerDefenseCanvas) this.canvas).shipImage, this.canvas.getWidth() - ((TowerDefenseCanvas) this.canvas).shipImage.getWidth() >> 1, this.canvas.getHeight() - ((this.canvas.getHeight() * loadProgress) / 100), Graphics.TOP | Graphics.LEFT);
        }
        // A short line under the ship, mirrored on each call by flipped, gives a flicker while
        // loading.
        g.drawLine(this.canvas.getWidth() / 2 + (flipped ? -4 : 4), this.canvas.getHeight() - ((this.canvas.getHeight() * loadProgress) / 100) + ((TowerDefenseCanvas) this.canvas).shipImage.getHeight() - 1, this.canvas.getWidth() / 2 + (flipped ? -1 : 1), this.canvas.getHeight() - ((this.canvas.getHeight() * loadProgress) / 100) + ((TowerDefenseCanvas) this.canvas).shipImage.getHeight() - 1);
        flipped = !flipped;

        g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
    }

    @Override
    public void prepareTexts(Gauge loadBar) {
        // Items 0 and 1 are wrapped to a fixed 238 pixels, the others to the canvas width.
        this.canvas.menuItems[0] = this.canvas.wrapLines(this.canvas.menuItems[0], 238);
        this.canvas.menuItems[1] = this.canvas.wrapLines(this.canvas.menuItems[1], 238);
        this.canvas.menuItems[4] = this.canvas.wrapLines(this.canvas.menuItems[4], this.canvas.getWidth());
        this.canvas.menuItems[6] = this.canvas.wrapLines(this.canvas.menuItems[6], this.canvas.getWidth());
    }

    @Override
    public void showScreen() {
        // Screen state 1 gets a black base colour, every other state red.
        if (this.screenMode != 1) {
            this.fontColor = 0xff0000;
        } else {
            this.fontColor = 0x000000;
        }
        super.showScreen();
    }
}
