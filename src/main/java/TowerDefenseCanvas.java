/*
 * Runs a scrolling air-combat playfield: a player plane and optional drone fly over map rows while
 * enemies, ground towers, bunkers, a boss, shots, bombs, missiles, explosions, clouds and
 * decorations are drawn from linked lists of GridUnit and GridNode. A game is started by
 * startNewGame, or resumed by loadGame from bytes that saveGame produced; both end in
 * loadNextLevel, which loads images, reads the numbered level resource and resets per-life state
 * through resetGame. showNotify starts or resumes a GameLoop thread built with this canvas, and
 * that thread shares the fields here with the key handlers and paintScene. Key events set
 * velocities and request flags, and paintScene draws whatever the lists and counters hold under
 * drawLock. The world y axis grows upward and scrollY is the world y at the bottom of the play
 * area, so every draw maps y through the HUD height.
 */
import com.jalderia.bsmenu2midp2.sony.MenuCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game screen. While screenMode is 2 it draws and handles input itself; in any other state it
 * defers to MenuCanvas. The playfield is always 238 pixels wide and centred horizontally with
 * viewX.
 */
public class TowerDefenseCanvas extends MenuCanvas {
    /**
     * Per enemy kind, flat (x, y) pairs for short white flicker strokes drawn next to the unit
     * sprite on animation frames 0 and 2. The y value is subtracted from the unit's screen top.
     */
    int[][] flickerLines = {
            {7, -27, 32, -33, 57, -27},
            {},
            {15, -33},
            {15, -33},
            {},
            {},
            {},
            {}
    };
    /**
     * Flicker stroke pairs for the boss, indexed by bossType-1. They use the same stroke shapes
     * as flickerLines, offset from the boss image top.
     */
    int[][] bossFlickerLines = {
            {7, 0, 23, 0, 75, 0, 91, 0},
            {7, -24, 23, -24, 75, -24, 91, -24, 143, -24, 159, -24, 7, -77, 23, -77, 75, -77, 91, -77, 143, -77, 159, -77},
            {},
            {7, 0, 23, 0, 75, 0, 91, 0, 143, 0, 159, 0, 211, 0, 227, 0}
    };
    /**
     * Rotor or spark anchor pairs for the boss, indexed by bossType-1. Type 2 draws rotorImage at
     * each pair; type 4 draws jittering lines.
     */
    int[][] bossAnchors = {{}, {51, -51, 119, -51}, {}, {16, -28, 16, -67, 220, -28, 220, -67}};
    /**
     * Jitter for bossType 4, in four values per animFrame (dx1, dy1, dx2, dy2). There are 4
     * frames x 4 values = 16 entries, so animFrame must stay in 0..3.
     */
    int[][] bossJitter = {{}, {}, {}, {3, 1, 6, 3, 2, -3, 4, -6, -2, -2, -5, -4, -1, 2, -3, 5}};
    /**
     * Animation phase, 0..3 while drawing: paintScene increments it and resets it to 0 as soon as
     * bit 4 becomes set, so 3 steps to 4 and then to 0.
     */
    int animFrame;
    /**
     * Stroke offsets used instead of flickerLines for kind 0 while the unit moves sideways (velX
     * non-zero).
     */
    int[][] sidewaysFlickerLines = {{11, -27, 32, -33, 57, -27}, {}, {}, {}, {}, {}, {}, {}};
    int[][] spawnOffsets = {{0, 24, 0}, {0, 24, 12, 0, 24, -13}, {-2, 22, -9, 2, 22, 8, 0, 24, 0}};
    long frameStamp;
    /**
     * Milliseconds that the last paintScene took. The enemy and boss flicker strokes are skipped
     * while this is 100 or more.
     */
    long frameTime;
    short mapRow;
    /**
     * Selects the /bdN.png background, the /trN.png decoration sheet and the first index of
     * decorationClips. -1 forces a reload, because no level file's byte compares equal to it.
     */
    byte levelIndex;
    /**
     * World position of the plane's 34x34 cell. x is relative to viewX, and y uses the same upward
     * axis as scrollY.
     */
    int playerX;
    int playerY;
    int droneX;
    int droneY;
    /**
     * World y at the bottom edge of the play area. Dividing it by 34 gives the first map row in
     * view, so scrollY 100 gives row 2.
     */
    int scrollY;
    /**
     * Set to -8, 0 or 8 by the keys. It also selects the plane and shield sprite column in
     * paintScene.
     */
    int velX;
    int velY;
    int fireCooldown;
    /**
     * Set to 20 - level/2 at each level start, and reset to 20 by resetGame before that.
     */
    int reloadRange;
    /**
     * 0..100 in normal play. The HUD bar is 2*health/5 px wide, so 100 draws 40 px.
     */
    int health;
    int aimTimer;
    int weaponType;
    int shotCount;
    int shieldTimer;
    int level;
    /**
     * Remaining lives. paintScene sets it to -100 once the final message is drawn, which keeps it
     * at or below 0 for keyPressed.
     */
    int lives;
    /**
     * While non-zero after the plane goes down, the plane and drone are still drawn and keyPressed
     * ignores keys.
     */
    int explosionSteps;
    int explosionDelay;
    int bossExplosionTimer;
    int bossPattern;
    int bossParts;
    /**
     * Snapshot of score, lives, shots and weapon taken by loadNextLevel at level start. saveGame
     * writes these, not the live values.
     */
    int savedScore;
    int savedLives;
    int extraLifeScore;
    /**
     * Numerator of the boss energy bars drawn at both edges of the playfield.
     */
    int energy;
    int difficulty;
    int spreadCount;
    int bossType;
    /**
     * Left edge of the fixed 238 px playfield, (screen width - 238) / 2. Every x drawn in
     * paintScene is offset by it.
     */
    int viewX;
    int droneHealth;
    int bunkerCount;
    /**
     * Vertical offset of the tiled background. It is taken modulo the image height, and the image
     * is drawn twice so that no gap opens.
     */
    int bgOffset;
    /**
     * Number of 34 px map rows read from the level file. It limits bombing and pickup drawing.
     */
    int rowCount;
    int savedShots;
    int savedWeapon;
    int pickupIndex;
    int decorationIndex;
    int eventIndex;
    /**
     * Requests a white fill of the playfield on the next frame. paintScene then sets wipeActive,
     * so two consecutive frames come out white.
     */
    boolean clearPending;
    /**
     * Requests a black fill of the whole screen before the next frame. It is set by showNotify and
     * by loadNextLevel when images are kept.
     */
    boolean needsClear;
    boolean showMessage;
    boolean gameOver;
    boolean playerDown;
    /**
     * Stays false until loadNextLevel runs; before that, paintLocked neither paints nor asks for a
     * repaint.
     */
    boolean running;
    boolean smartBombRequested;
    boolean bombRequested;
    boolean fastBombs;
    boolean driftingBombs;
    /**
     * Set true by showNotify when it starts or reuses the loop thread, and false by hideNotify.
     */
    boolean animating;
    boolean wipeActive;
    boolean levelSkipRequested;
    boolean droneOn;
    /**
     * One-frame border flashes. paintScene clears each flag right after drawing its rectangle.
     */
    boolean flashBlue;
    boolean flashRed;
    boolean loaded;
    /**
     * Besides being drawn as the soft-key bar, its height is the HUD height in every screen-y
     * formula, and null means all images must be reloaded.
     */
    Image hudBar;
    Image playerImage;
    Image enemyImage;
    Image towerImage;
    /**
     * Two explosion sheets; a node's height field picks the sheet and its width field picks the 34
     * px frame.
     */
    Image[] explosionImages;
    Image shotImage;
    Image enemyShotImage;
    Image pickupImage;
    Image shieldImage;
    Image digitImage;
    Image bossImage;
    Image cloudImage;
    Image bombImage;
    Image towerShotImage;
    Image shadowImage;
    Image wreckImage;
    Image missileImage;
    Image turretImage;
    Image droneImage;
    Image decorationImage;
    Image backgroundImage;
    Image bunkerImage;
    Image[] tileImages;
    Image[] iconImages;
    Image[] frameImages;
    Image rotorImage;
    /**
     * Held as Object and cast to Player only where created, so a failed load simply leaves a null
     * entry.
     */
    Object winPlayer;
    Object losePlayer;
    Object scorePlayer;
    Object hiNotePlayer;
    Object loNotePlayer;
    /**
     * Monitor taken by paintLocked around both repaint requests and scene drawing.
     */
    Object drawLock = new Object();
    /**
     * One row per level event: a signed 16-bit value followed by three unsigned bytes, as read by
     * loadNextLevel.
     */
    short[][] eventList;
    short[][] pickupList;
    short[][] decorationList;
    /**
     * Per unit kind {width, height, sourceX, sourceY} in its sprite sheet. Row 3's sourceX, 136,
     * is also used to place the plane and drone shadows.
     */
    short[][] unitSizes = {
            {68, 34, 0, 0},
            {34, 34, 68, 0},
            {34, 34, 102, 0},
            {34, 34, 136, 0},
            {68, 68, 170, 0},
            {68, 68, 170, 68},
            {68, 68, 238, 0},
            {68, 68, 238, 68},
            {34, 34, 302, 0},
            {34, 34, 0, 0},
            {34, 68, 0, 34},
            {34, 102, 34, 0},
            {68, 68, 68, 0},
            {68, 34, 68, 68},
            {34, 34, 136, 0},
            {34, 68, 136, 34},
            {34, 34, 170, 0},
            {34, 34, 170, 34},
            {34, 34, 170, 68},
            {34, 34, 204, 0},
            {34, 34, 204, 34},
            {34, 34, 204, 68}
    };
    /**
     * Per tower, indexed by kind-9, flat (dx, dy) pairs where a 34x34 turret frame from turretImage
     * is drawn. Towers therefore use kinds 9..21. An empty row draws no turret.
     */
    int[][] turretOffsets = {
            {0, 0},
            {0, 15},
            {0, 5, 0, 63},
            {},
            {},
            {0, 0},
            {},
            {},
            {},
            {},
            {-3, 0},
            {3, 0},
            {0, -3}
    };
    /**
     * Decoration sprite cells {w, h, srcX, srcY}, first indexed by levelIndex and then by node
     * depth. levelIndex must be 0 or 1 when drawing.
     */
    short[][][] decorationClips = {
            {
                    {34, 68, 0, 0},
                    {34, 34, 34, 0},
                    {34, 34, 34, 34},
                    {34, 34, 0, 68},
                    {34, 34, 34, 68},
                    {68, 34, 0, 102},
                    {68, 68, 68, 0},
                    {68, 68, 68, 68}
            },
            {
                    {34, 68, 0, 0},
                    {34, 68, 34, 0},
                    {68, 34, 0, 68},
                    {68, 34, 0, 102},
                    {34, 34, 68, 0},
                    {34, 34, 102, 0},
                    {34, 34, 68, 34},
                    {34, 34, 102, 34},
                    {68, 68, 68, 68}
            }
    };
    /**
     * Heads of singly traversed lists. Every drawing loop walks from the head along prev until
     * null.
     */
    GridUnit enemyHead;
    GridUnit towerHead;
    /**
     * Traversal cursors kept in fields rather than locals. Each loop in paintScene overwrites
     * them, and resetGame nulls them.
     */
    GridUnit unitCursor;
    GridUnit loopUnit;
    GridUnit bossUnit;
    GridUnit wreckHead;
    GridNode shotHead;
    GridNode enemyShotHead;
    GridNode explosionHead;
    GridNode pickupHead;
    GridNode loopNode;
    GridNode nodeCursor;
    GridNode cloudHead;
    GridNode bombHead;
    GridNode groundExplosionHead;
    GridNode towerShotHead;
    GridNode decorationHead;
    /**
     * Loaded in the constructor and not touched by releaseImages, so they outlive the per-level
     * image set.
     */
    public Image shipImage;
    public Image trailImage;
    /**
     * Thread running GameLoop; showNotify reuses it while it is alive.
     */
    Thread workerThread;

    public TowerDefenseCanvas() {
        try {
            // A failed load is ignored, and both images stay null.
            shipImage = Image.createImage("/player.png");
            trailImage = Image.createImage("/f.png");
        } catch (Exception e) {
        }
    }

    /**
     * Registers the eight key sequences that matchKeySequence reports as 0..7, in this order. It
     * also loads the five MIDI players. A player that fails to load stays null, and the failure is
     * not reported.
     */
    public void initGame(Gauge gauge) {
        toKeyCodes("armor");
        toKeyCodes("round");
        toKeyCodes("smart");
        toKeyCodes("multi");
        toKeyCodes("legit");
        toKeyCodes("itall");
        toKeyCodes("drone");
        toKeyCodes("flame");
        // A screen narrower than 238 makes this negative; for example, width 176 gives -31, and
        // the playfield is cropped on both sides.
        viewX = getWidth() - 238 >> 1;
        // The path order must match the assignments below: index 0 high note, 1 low note, 2 win, 3
        // loss, 4 top score.
        String[] songPaths = {"/hiNote.mid","/loNote.mid","/wonMelody.mid","/deadMelody.mid","/topscoreMelody.mid"};
        Object[] players = new Object[5];
        for(int i = 0; i < players.length; i++) {
            try {
               // The player is stored before realize, so if realize throws, an unrealized player
               // remains in the slot rather than null.
               players[i] = Manager.createPlayer(getClass().getResourceAsStream(songPaths[i]), "audio/midi");
                ((Player)players[i]).realize();
            }
            catch(Exception e) {
            }
        }
        hiNotePlayer = players[0];
        loNotePlayer = players[1];
        winPlayer = players[2];
        losePlayer = players[3];
        scorePlayer = players[4];
        // The top-score player is shared with settings, so the same object is reachable from both
        // places.
        settings.scoreMusic = scorePlayer;
    }

    /**
     * In game state it forces a black clear on the next paint, then resumes the loop thread. An
     * existing live thread is reused only by setting animating again, so two loops never run at
     * once. While paused it only requests a repaint.
     */
    public void showNotify() {
        // Screen mode 2 is the game. Every other mode is handled entirely by MenuCanvas.
        if(screenMode != 2)
            super.showNotify();
        else {
            needsClear = true;
            try {
                // Waits 200 ms before resuming. An interrupt is ignored.
                Thread.sleep(200L);
            }
            catch(Exception e) { }
            if(!paused) {
                // The loop thread is reused while alive, so only animating needs turning back on.
                if(workerThread != null && workerThread.isAlive()) {
                    if(workerThread.isAlive())
                        animating = true;
                } else {
                    // animating is set before start, so the new thread begins with it already
                    // true.
                    workerThread = new Thread(new GameLoop(this, null));
                    animating = true;
                    workerThread.start();
                }
            } else
                paintLocked(null);
        }
    }

    public void hideNotify() {
        // animating is cleared before the 100 ms pause and the base-class call.
        animating = false;
        try {
            Thread.sleep(100L);
        }
        catch(Exception e) { }
        super.hideNotify();
        // Zeroed so the plane starts still when the screen returns, whatever keys were held when
        // it was hidden.
        velX = 0;
        velY = 0;
    }

    /**
     * Resets per-life state and empties every object list except clouds. level, lives, score,
     * bossType and the level data stay as they are. shotCount and weaponType go to 2 and 0, and
     * only loadNextLevel restores the saved values afterwards, so a restart after a lost life
     * keeps these defaults.
     */
    public void resetGame() {
        // 102 centres the 34 px plane in the 238 px field: (238 - 34) / 2 = 102.
        playerX = 102;
        playerY = 42;
        bgOffset = 0;
        // Starts one 34 px row below world 0, so the first map row enters from the bottom.
        scrollY = -34;
        velX = 0;
        velY = 0;
        mapRow = 0;
        health = 100;
        fireCooldown = 0;
        aimTimer = 0;
        weaponType = 0;
        shotCount = 2;
        reloadRange = 20;
        shieldTimer = 0;
        explosionDelay = 0;
        bossExplosionTimer = 0;
        bossParts = 0;
        spreadCount = 0;
        pickupIndex = 0;
        decorationIndex = 0;
        eventIndex = 0;
        clearPending = false;
        droneOn = false;
        fastBombs = false;
        driftingBombs = false;
        showMessage = false;
        gameOver = false;
        playerDown = false;
        wipeActive = false;
        flashBlue = false;
        flashRed = false;
        enemyHead = null;
        towerHead = null;
        groundExplosionHead = null;
        towerShotHead = null;
        shotHead = null;
        wreckHead = null;
        bombHead = null;
        enemyShotHead =null;
        explosionHead = null;
        pickupHead = null;
        decorationHead = null;
        bossUnit = null;
        loopNode = null;
        nodeCursor = null;
        loopUnit = null;
        unitCursor = null;
        System.gc();
    }

    /**
     * Reads a saved game. The byte layout must match saveGame exactly: difficulty, level, lives,
     * score, extraLifeScore, shots, weapon, bunkerCount and levelIndex. A short or malformed array
     * is passed on to the caller, and nothing is loaded.
     */
    public void loadGame(byte[] data, Gauge gauge) throws Exception {
        // Each read below consumes exactly what saveGame wrote. An early end throws out of this
        // method before loadNextLevel runs.
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteStream);
        difficulty = in.readByte();
        // Read unsigned, so a saved level of 200 comes back as 200 rather than -56.
        level = in.readUnsignedByte();
        // loadNextLevel increments level before loading it, so it is stepped back here to resume
        // the same level.
        level--;
        lives = in.readUnsignedByte();
        savedLives= lives;
        // score is inherited from MenuCanvas. It is restored together with its level-start copy.
        score = in.readInt();
        savedScore= score;
        extraLifeScore = in.readInt();
        shotCount = in.readInt();
        savedShots = shotCount;
        weaponType = in.readInt();
        savedWeapon = weaponType;
        bunkerCount = in.readUnsignedByte();
        levelIndex = (byte)in.readUnsignedByte();
        in.close();
        byteStream.close();
        // Nulling hudBar makes loadNextLevel reload every image.
        hudBar = null;
        levelSkipRequested = false;
        loadNextLevel(gauge);
    }

    /**
     * Drops every level image so the heap can reclaim them. hudBar becomes null, which makes the
     * next loadNextLevel call loadImages again.
     */
    public void releaseImages() {
        bossImage = null;
        hudBar = null;
        playerImage = null;
        enemyImage = null;
        towerImage = null;
        explosionImages = null;
        shotImage = null;
        enemyShotImage = null;
        pickupImage = null;
        shieldImage = null;
        digitImage = null;
        bombImage = null;
        towerShotImage = null;
        cloudImage = null;
        shadowImage = null;
        wreckImage = null;
        missileImage = null;
        turretImage = null;
        droneImage = null;
        decorationImage = null;
        backgroundImage = null;
        tileImages = null;
        iconImages = null;
        frameImages = null;
        bunkerImage = null;
        rotorImage = null;
        System.gc();
        try {
            // Waits half a second after the collection request, blocking the calling thread.
            Thread.sleep(500L);
        } catch(Exception e) { }
    }

    public void paint(Graphics graphics) {
        if(screenMode != 2)
            super.paint(graphics);
        else
            drawGame(graphics);
    }

    /**
     * The black clear runs first, so the scene is drawn over a clean screen after showNotify or a
     * kept-image level change.
     */
    public void drawGame(Graphics graphics) {
        if(needsClear) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            needsClear = false;
        }
        paintLocked(graphics);
    }

    /**
     * With a null Graphics this only requests a repaint. Both branches do nothing until running is
     * true.
     */
    void paintLocked(Graphics graphics) {
        if(running) {
            if(graphics == null) {
                synchronized(drawLock) {
                    repaint();
                }
            } else {
                synchronized(drawLock) {
                    paintScene(graphics);
                }
            }
        }
    }

    /**
     * Draws one game frame in back-to-front layers: background, decorations, bunkers, wrecks,
     * towers, shadows, ground explosions, bombs, tower shots, clouds, enemies, pickups, boss,
     * player shots, player, explosions, enemy shots, and finally the HUD. Every world y is
     * converted by screenY = height - hudHeight - (y - scrollY). For example, height 320, HUD 20,
     * y 100 and scrollY 40 give 300 - 60 = 240. Any exception is swallowed and the frame is left
     * partly drawn.
     */
    protected void paintScene(Graphics graphics) {
        try {
            long startTime = System.currentTimeMillis();
            boolean showLabel = false;
            // Advances the phase once per drawn frame, giving values 0, 1, 2, 3, 0 and so on.
            animFrame++;
            if((animFrame & 4) != 0)
                animFrame = 0;
            // Restricts drawing to the 238 px playfield; later steps narrow this clip to single
            // sprite cells.
            graphics.setClip(viewX, 0, 238, getHeight());
            if(!gameOver)
            {
                // First map row in view; the pickup layer is drawn only while it is below
                // rowCount.
                int firstRow = scrollY / 34;
                // Drawn at the wrapped offset and again one image height above it. For example,
                // bgOffset 50 and height 200 draw at y 50 and y -150, covering the field without a
                // gap.
                graphics.drawImage(backgroundImage, viewX, bgOffset%backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(backgroundImage, viewX, (bgOffset%backgroundImage.getHeight() - backgroundImage.getHeight()), Graphics.TOP | Graphics.LEFT );
                // Decorations come from decorationHead; their depth field indexes decorationClips
                // for the current levelIndex.
                nodeCursor = decorationHead;
                while(nodeCursor!=null) {
                    // Each decoration is a clip plus a shifted draw of decorationImage that selects
                    // the atlas cell given by decorationClips.
                    graphics.setClip(nodeCursor.x + viewX, getHeight() - hudBar.getHeight() -(nodeCursor.y -scrollY), decorationClips[levelIndex][nodeCursor.depth][0], decorationClips[levelIndex][nodeCursor.depth][1]);
                    graphics.drawImage(decorationImage, nodeCursor.x + viewX - decorationClips[levelIndex][nodeCursor.depth][2], getHeight() - hudBar.getHeight() -(nodeCursor.y -scrollY) - decorationClips[levelIndex][nodeCursor.depth][3], Graphics.TOP | Graphics.LEFT);
                    nodeCursor = nodeCursor.prev;
                }
                graphics.setClip(viewX, 0, 238, getHeight());
                // Bunkers are enemy units with flag 0x100. They are drawn here, under everything
                // else, from bunkerImage at source x 0.
                unitCursor = enemyHead;
                while(unitCursor!=null) {
                    // Flag 0x100 marks a bunker, drawn with bunkerImage here. The same flag
                    // also suppresses its shadow and animation offset further down.
                    if((unitCursor.flags&0x100)>0) {
                        graphics.setClip(unitCursor.offsetX + viewX, getHeight() - hudBar.getHeight() -(unitCursor.offsetY -scrollY), unitSizes[unitCursor.kind][0], unitSizes[unitCursor.kind][1]);
                        graphics.drawImage(bunkerImage, unitCursor.offsetX + viewX, getHeight() - hudBar.getHeight() -(unitCursor.offsetY -scrollY), Graphics.TOP | Graphics.LEFT);
                    }
                    unitCursor = unitCursor.prev;
                }
                // Wrecks use the sourceX of their kind in the wreck sheet, with source y 0 apart
                // from kind 10.
                unitCursor = wreckHead;
                while(unitCursor!=null) {
                    graphics.setClip(unitCursor.offsetX + viewX, getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY), unitSizes[unitCursor.kind][0], unitSizes[unitCursor.kind][1]);
                    // Kind 10 wrecks sit one 34 px row lower in the wreck sheet.
                    graphics.drawImage(wreckImage, unitCursor.offsetX - unitSizes[unitCursor.kind][2] + viewX, (getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))-(unitCursor.kind==10?34:0), Graphics.TOP | Graphics.LEFT);
                    unitCursor = unitCursor.prev;
                }
                // Towers are drawn from towerImage at their kind's {sourceX, sourceY} cell, then
                // each turret offset pair adds a 34x34 turret frame.
                unitCursor = towerHead;
                while(unitCursor!=null) {
                    graphics.setClip(unitCursor.offsetX + viewX, getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY), unitSizes[unitCursor.kind][0], unitSizes[unitCursor.kind][1]);
                    graphics.drawImage(towerImage, unitCursor.offsetX - unitSizes[unitCursor.kind][2] + viewX, (getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))-unitSizes[unitCursor.kind][3], Graphics.TOP | Graphics.LEFT);
                    for(int pairIndex = 0; pairIndex <turretOffsets[unitCursor.kind-9].length; pairIndex+= 2) {
                        graphics.setClip(unitCursor.offsetX + viewX + turretOffsets[unitCursor.kind - 9][pairIndex],(getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))+ turretOffsets[unitCursor.kind-9][pairIndex+1], 34, 34);
                        // turretFrame picks a cell in a 3-wide grid of 34 px cells: column
                        // turretFrame%3 and row turretFrame/3. Frame 4 therefore shifts the sheet
                        // 34 px left and 34 px up.
                        graphics.drawImage(turretImage, unitCursor.offsetX - unitCursor.turretFrame%3*34 + turretOffsets[unitCursor.kind - 9][pairIndex] + viewX, (getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))- unitCursor.turretFrame/3*34+turretOffsets[unitCursor.kind-9][pairIndex+1], Graphics.TOP | Graphics.LEFT);
                    }
                    unitCursor=unitCursor.prev;
                }
                // Shadows are drawn after towers but before clouds and flying units. Each one
                // takes the unit's own sourceX cell in shadowImage.
                unitCursor = enemyHead;
                while(unitCursor!=null) {
                    if(unitCursor.kind !=8) {
                        if((unitCursor.flags&0x100)==0) {
                            // The shadow is offset 34 px right and 17 px up from the unit and
                            // drawn from shadowImage. Kind 8 has no shadow or sprite.
                            graphics.setClip(unitCursor.offsetX +34 + viewX,getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY) -17, unitSizes[unitCursor.kind][0], unitSizes[unitCursor.kind][1]);
                            graphics.drawImage(shadowImage, unitCursor.offsetX - unitSizes[unitCursor.kind][2] +34 + viewX, (getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))-17, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    unitCursor = unitCursor.prev;
                }
                // Once the plane is down, it and its shadow stay visible only while explosionSteps
                // is non-zero.
                if(!playerDown || explosionSteps!=0) {
                    // The clip starts 34 px right of the plane while the sheet is shifted left by
                    // 136, so the visible shadow cell begins at x 34 + 136 = 170 of shadowImage.
                    graphics.setClip(playerX +34 + viewX,getHeight() - hudBar.getHeight() -(playerY-scrollY) -17, 34, 34);
                    graphics.drawImage(shadowImage, playerX - unitSizes[3][2] + viewX, (getHeight() - hudBar.getHeight() -(playerY-scrollY))-17, Graphics.TOP | Graphics.LEFT);
                    if(droneOn) {
                        graphics.setClip(droneX +34 + viewX,getHeight() - hudBar.getHeight() -(droneY-scrollY) -17, 34, 34);
                        // The extra -34 shifts the drone's visible shadow cell to x 204.
                        graphics.drawImage(shadowImage, droneX - unitSizes[3][2]-34 + viewX, (getHeight() - hudBar.getHeight() -(droneY-scrollY))-17, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Ground explosions are centred on their point: 17 px left and up of x,y, with
                // frame column width*34.
                nodeCursor = groundExplosionHead;
                while(nodeCursor!=null) {
                    graphics.setClip(nodeCursor.x -17 + viewX, getHeight() - hudBar.getHeight() -(nodeCursor.y-scrollY) -17, 34, 34);
                    graphics.drawImage(explosionImages[nodeCursor.height], nodeCursor.x + viewX -nodeCursor.width*34 -17, (getHeight() - hudBar.getHeight() -(nodeCursor.y-scrollY))-17, Graphics.TOP | Graphics.LEFT);
                    nodeCursor = nodeCursor.prev;
                }
                // Bombs whose low width byte is 1 or less are skipped.
                nodeCursor = bombHead;
                while(nodeCursor!=null) {
                    if((nodeCursor.width&0xFF)>1) {
                        graphics.setClip(nodeCursor.x + viewX, getHeight() - hudBar.getHeight() -(nodeCursor.y-scrollY), bombImage.getHeight(), bombImage.getHeight());
                        // Because ?: binds looser than +, the frame is 3 when depth has bit 0x100,
                        // otherwise (20 - w) * 3 / 20. For example, w 20 gives frame 0, w 10 gives
                        // 1 and w 2 gives 2; frames are square cells of the image height.
                        graphics.drawImage(bombImage, nodeCursor.x + viewX - ((nodeCursor.depth&0x100)!=0?3:0+(20-(nodeCursor.width&0xFF))*3/20)*bombImage.getHeight(), getHeight() - hudBar.getHeight() -(nodeCursor.y-scrollY), Graphics.TOP | Graphics.LEFT);
                    }
                    nodeCursor = nodeCursor.prev;
                }
                nodeCursor = towerShotHead;
                while(nodeCursor!=null) {
                    // Bit 0x400 in depth marks a missile, drawn from the 3x3 missile sheet instead
                    // of towerShotImage.
                    if((nodeCursor.depth&0x400)==0) {
                        graphics.setClip(nodeCursor.x + viewX -(towerShotImage.getHeight()>>1), getHeight() - hudBar.getHeight() -(nodeCursor.y+(towerShotImage.getHeight()>>1)-scrollY), towerShotImage.getHeight(), towerShotImage.getHeight());
                        // The ordinary shot frame is ((depth & 0xFF) - 2) / 6, so a low byte of 14
                        // selects frame 2. The shot is centred on x,y.
                        graphics.drawImage(towerShotImage, nodeCursor.x + viewX -((nodeCursor.depth&0xFF) -2)/6* towerShotImage.getHeight() -(towerShotImage.getHeight()>>1), getHeight() - hudBar.getHeight() -(nodeCursor.y-scrollY) -(towerShotImage.getHeight()>>1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(nodeCursor.x + viewX -(missileImage.getHeight()/3>>1), getHeight() - hudBar.getHeight() -(nodeCursor.y + (missileImage.getHeight() /3>>1)-scrollY), missileImage.getHeight()/3, missileImage.getHeight()/3);
                        // Pick the missile frame (3x3 grid) from its direction
                        int frm = 4;
                        // frm starts at the grid centre 4. The width test moves it one column and
                        // the height test one row. For example, width 4 and height 2 give 2/8 = 0,
                        // so frm becomes 5, and 4/4 = 1 leaves the row, so the cell is column 2,
                        // row 1. With width 0 and height 5, only the row test passes, giving frm
                        // 1.
                        if(nodeCursor.width>-1) {
                            if(Math.abs(nodeCursor.height)/Math.max(nodeCursor.width<<1,1)<1) {
                                frm++;
                            }
                        }
                        else {
                            // With a negative width, max(width*2, 1) is 1, so this quotient is
                            // never negative and the left column is always taken.
                            if(Math.abs(nodeCursor.height)/Math.max(nodeCursor.width<<1,1)>-1) {
                                frm--;
                            }
                        }
                        if(nodeCursor.height>-1) {
                            if(Math.abs(nodeCursor.width)/Math.max(nodeCursor.height<<1,1)<1) {
                                frm-=3;
                            }
                        }
                        else {
                            if(Math.abs(nodeCursor.width)/Math.max(nodeCursor.height<<1,1)>-1) {
                                frm+=3;
                            }
                        }
                        // The missile is drawn centred on x,y, with the sheet shifted by frm%3
                        // columns and frm/3 rows of one-third the image height.
                        graphics.drawImage(missileImage, nodeCursor.x + viewX -frm%3*(missileImage.getHeight()/3) -(missileImage.getHeight()/3>>1), getHeight() - hudBar.getHeight() -frm/3*(missileImage.getHeight()/3) -(nodeCursor.y-scrollY) -(missileImage.getHeight()/3>>1), Graphics.TOP | Graphics.LEFT);
                    }
                    nodeCursor = nodeCursor.prev;
                }
                // Clouds are drawn under the whole playfield clip, with no per-cloud cell clip,
                // shifted left by width*34.
                graphics.setClip(viewX, 0, 238, getHeight());
                nodeCursor = cloudHead;
                while(nodeCursor!=null) {
                    graphics.drawImage(cloudImage, nodeCursor.x + viewX -nodeCursor.width*34, getHeight() - hudBar.getHeight() -(nodeCursor.y-scrollY), Graphics.TOP | Graphics.LEFT);
                    nodeCursor = nodeCursor.prev;
                }
                // White for the flicker strokes below. The bunker outline switches to red and does
                // not switch back inside this loop.
                graphics.setColor(0xffffff);
                unitCursor = enemyHead;
                while(unitCursor!=null) {
                    if(unitCursor.kind !=8) {
                        graphics.setClip(unitCursor.offsetX + viewX, getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY), unitSizes[unitCursor.kind][0], unitSizes[unitCursor.kind][1]);
                        // The sprite row is dir*34 below the kind's sourceY, except for bunkers,
                        // which always use row 0.
                        graphics.drawImage(enemyImage, unitCursor.offsetX + viewX -unitSizes[unitCursor.kind][2], (getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))-((unitCursor.flags&0x100)>0?0:unitCursor.dir*34)-unitSizes[unitCursor.kind][3], Graphics.TOP | Graphics.LEFT);
                        // Strokes appear only on even phases, and only when the previous frame
                        // took under 100 ms.
                        if((animFrame&1)==0&&frameTime<100) {
                            for(int pairIndex = 0; pairIndex <flickerLines[unitCursor.kind].length; pairIndex+= 2) {
                                if(unitCursor.kind ==0 && unitCursor.velX!=0) {
                                    if(animFrame==0) {
                                        // Phase 0 draws a 5 px stroke ending at the anchor; phase
                                        // 2 draws one from 7 px to 3 px right of it, so the
                                        // strokes alternate sides.
                                        graphics.drawLine(unitCursor.offsetX + viewX+sidewaysFlickerLines[unitCursor.kind][pairIndex]-5, (getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))-sidewaysFlickerLines[unitCursor.kind][pairIndex+1], unitCursor.offsetX + viewX+sidewaysFlickerLines[unitCursor.kind][pairIndex], (getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))-sidewaysFlickerLines[unitCursor.kind][pairIndex+1]);
                                    } else if(animFrame==2) {
                                        graphics.drawLine(unitCursor.offsetX + viewX+sidewaysFlickerLines[unitCursor.kind][pairIndex]+7, (getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))-sidewaysFlickerLines[unitCursor.kind][pairIndex+1], unitCursor.offsetX + viewX+sidewaysFlickerLines[unitCursor.kind][pairIndex]+3, (getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))-sidewaysFlickerLines[unitCursor.kind][pairIndex+1]);
                                    }
                                } else {
                                    if(animFrame==0) {
                                        graphics.drawLine(unitCursor.offsetX + viewX+flickerLines[unitCursor.kind][pairIndex]-5, (getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))-flickerLines[unitCursor.kind][pairIndex+1], unitCursor.offsetX + viewX+flickerLines[unitCursor.kind][pairIndex], (getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))-flickerLines[unitCursor.kind][pairIndex+1]);
                                    } else if(animFrame==2) {
                                        graphics.drawLine(unitCursor.offsetX + viewX+flickerLines[unitCursor.kind][pairIndex]+7, (getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))-flickerLines[unitCursor.kind][pairIndex+1], unitCursor.offsetX + viewX+flickerLines[unitCursor.kind][pairIndex]+3, (getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY))-flickerLines[unitCursor.kind][pairIndex+1]);
                                    }
                                }
                            }
                        }
                        // Below bunkerCount 5, bunkers get a blinking red outline, and label
                        // menuItems[5] is shown at the top.
                        if(bunkerCount<5&&(unitCursor.flags&0x100)>0) {
                            showLabel = true;
                            if((animFrame&1)==0) {
                                graphics.setColor(0xff0000);
                                graphics.drawRect(unitCursor.offsetX + viewX, getHeight() - hudBar.getHeight() -(unitCursor.offsetY-scrollY), unitSizes[unitCursor.kind][0]-1, unitSizes[unitCursor.kind][1]-1);
                            }
                        }
                    }
                    unitCursor = unitCursor.prev;
                }
                // Pickups are drawn only while the first visible row is still inside the level's
                // rows.
                if(firstRow<rowCount) {
                    nodeCursor = pickupHead;
                    while(nodeCursor!=null) {
                        graphics.setClip(nodeCursor.x + viewX, getHeight() - hudBar.getHeight() -(nodeCursor.y-scrollY), 34, 34);
                        graphics.drawImage(pickupImage, nodeCursor.x + viewX -nodeCursor.width*34, (getHeight() - hudBar.getHeight() -(nodeCursor.y-scrollY)), Graphics.TOP | Graphics.LEFT);
                        nodeCursor = nodeCursor.prev;
                    }
                }
                // The clip is widened to the rest of the screen so that a boss wider than 238 px
                // is not cut at the playfield edge.
                graphics.setClip(viewX, 0, getWidth(), getHeight());
                if(bossUnit!=null) {
                    // The boss image is raised by its height minus 34, so its bottom edge sits 34
                    // px below the unit's screen y.
                    graphics.drawImage(bossImage, bossUnit.offsetX + viewX, getHeight() - hudBar.getHeight() -(bossUnit.offsetY-scrollY) -bossImage.getHeight()+34,Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0xffffff);
                if(bossUnit!=null&&(animFrame&1)==0&&frameTime<100) {
                    // This indexes by bossType-1, so a non-zero bossType is required whenever
                    // bossUnit exists.
                    for(int pairIndex = 0; pairIndex <bossFlickerLines[bossType-1].length; pairIndex+= 2) {
                        if(animFrame==0) {
                            graphics.drawLine(bossUnit.offsetX + viewX+bossFlickerLines[bossType-1][pairIndex]-5, (getHeight() - hudBar.getHeight() -(bossUnit.offsetY-scrollY))-bossFlickerLines[bossType-1][pairIndex+1] -bossImage.getHeight()+34, bossUnit.offsetX + viewX+bossFlickerLines[bossType-1][pairIndex], (getHeight() - hudBar.getHeight() -(bossUnit.offsetY-scrollY))-bossFlickerLines[bossType-1][pairIndex+1] -bossImage.getHeight()+34);
                        } else if(animFrame==2) {
                            graphics.drawLine(bossUnit.offsetX + viewX+bossFlickerLines[bossType-1][pairIndex]+7, (getHeight() - hudBar.getHeight() -(bossUnit.offsetY-scrollY))-bossFlickerLines[bossType-1][pairIndex+1] -bossImage.getHeight()+34, bossUnit.offsetX + viewX+bossFlickerLines[bossType-1][pairIndex]+3, (getHeight() - hudBar.getHeight() -(bossUnit.offsetY-scrollY))-bossFlickerLines[bossType-1][pairIndex+1] -bossImage.getHeight()+34);
                        }
                    }
                }
                // Each anchor pair gets one line whose ends are jittered by the current phase's
                // four bossJitter values. Phase 1, for example, uses 2, -3, 4 and -6.
                if(bossUnit!=null&&bossType==4)  for(int pairIndex = 0; pairIndex <bossAnchors[bossType-1].length; pairIndex+= 2) {
                    graphics.drawLine(bossUnit.offsetX + viewX+bossAnchors[bossType-1][pairIndex]+bossJitter[bossType-1][animFrame*4], (getHeight() - hudBar.getHeight() -(bossUnit.offsetY-scrollY))-bossAnchors[bossType-1][pairIndex+1] -bossImage.getHeight()+34-bossJitter[bossType-1][animFrame*4+1], bossUnit.offsetX + viewX+bossAnchors[bossType-1][pairIndex]+bossJitter[bossType-1][animFrame*4+2], (getHeight() - hudBar.getHeight() -(bossUnit.offsetY-scrollY))-bossAnchors[bossType-1][pairIndex+1] -bossImage.getHeight()+34-bossJitter[bossType-1][animFrame*4+3]);
                }
                if(bossUnit!=null&&bossType==2)
                {
                    for(int pairIndex = 0; pairIndex <bossAnchors[bossType-1].length; pairIndex+= 2)
                    {
                        graphics.setClip(bossUnit.offsetX + viewX+bossAnchors[bossType-1][pairIndex]-(rotorImage.getHeight()>>1), (getHeight() - hudBar.getHeight() -(bossUnit.offsetY-scrollY))-bossAnchors[bossType-1][pairIndex+1] -bossImage.getHeight()+34-(rotorImage.getHeight()>>1), rotorImage.getHeight(), rotorImage.getHeight());
                        // rotorImage holds two square frames side by side. Odd phases show the
                        // first and even phases the second.
                        graphics.drawImage(rotorImage, bossUnit.offsetX + viewX+bossAnchors[bossType-1][pairIndex]-(rotorImage.getHeight()>>1)-((animFrame&1)==1?0:rotorImage.getHeight()), (getHeight() - hudBar.getHeight() -(bossUnit.offsetY-scrollY))-bossAnchors[bossType-1][pairIndex+1] -bossImage.getHeight()+34-(rotorImage.getHeight()>>1), Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphics.setClip(viewX, 0, 238, getHeight());
                nodeCursor = shotHead;
                while(nodeCursor!=null) {
                    // Player shots are centred on their point without a cell clip.
                    graphics.drawImage(shotImage, nodeCursor.x + viewX, getHeight() - hudBar.getHeight() -(nodeCursor.y -scrollY), Graphics.HCENTER | Graphics.VCENTER);
                    nodeCursor = nodeCursor.prev;
                }
                if(!playerDown||explosionSteps!=0) {
                    if(droneOn) {
                        graphics.setClip(droneX+ viewX, getHeight() - hudBar.getHeight() -(droneY-scrollY), 34, 34);
                        graphics.drawImage(droneImage, droneX+ viewX, getHeight() - hudBar.getHeight() -(droneY-scrollY),  Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(0xffffff);
                        // The drone's single white stroke changes position with each of the four
                        // phases.
                        if(animFrame==0) {
                            graphics.drawLine(droneX+ viewX + 19, getHeight() - hudBar.getHeight() -(droneY-scrollY) +19, droneX+ viewX + 22, getHeight() - hudBar.getHeight() -(droneY-scrollY) +17);
                        } else if(animFrame==1) {
                            graphics.drawLine(droneX+ viewX + 18, getHeight() - hudBar.getHeight()-(droneY-scrollY) +23,  droneX+ viewX + 20, getHeight() -hudBar.getHeight() -(droneY-scrollY) +26);
                        } else if(animFrame==2) {
                            graphics.drawLine(droneX+ viewX + 14, getHeight() - hudBar.getHeight() -(droneY-scrollY) +22,  droneX+ viewX + 11, getHeight() -hudBar.getHeight() -(droneY-scrollY) +24);
                        } else if(animFrame==3) {
                            graphics.drawLine(droneX+ viewX + 15, getHeight() - hudBar.getHeight() -(droneY-scrollY) +18, droneX+ viewX + 13, getHeight() -hudBar.getHeight() -(droneY-scrollY) +15);
                        }
                    }
                    graphics.setClip(playerX+ viewX,getHeight() - hudBar.getHeight() -(playerY-scrollY), 34, 34);
                    // The plane sheet has three 34 px columns chosen by velX: -8 gives shift 0, 0
                    // gives -34 and 8 gives -68.
                    graphics.drawImage(playerImage, playerX- 34 -velX*34/8+ viewX, getHeight() - hudBar.getHeight() -(playerY-scrollY),  Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(viewX, 0, getWidth(), getHeight());
                    graphics.setColor(0xffffff);
                    if(animFrame==0) {
                        // Engine strokes along the plane's bottom row alternate sides on phases 0
                        // and 2, like the enemy flicker.
                        graphics.drawLine(playerX+17-5+ viewX, (getHeight() - hudBar.getHeight() -(playerY-scrollY))+34-1,    playerX+17-1+ viewX, (getHeight() - hudBar.getHeight() -(playerY-scrollY))+34-1);
                    } else if(animFrame==2) {
                        graphics.drawLine(playerX+17+6+ viewX, (getHeight() - hudBar.getHeight() -(playerY-scrollY))+34-1,      playerX+17+2+ viewX, (getHeight() - hudBar.getHeight() -(playerY-scrollY))+34-1);
                    }
                    // The shield overlay shows steadily while shieldTimer is above 20, then blinks
                    // on even ticks until it reaches 0.
                    if(shieldTimer!=0&&(shieldTimer>20||shieldTimer%2==0)) {
                        graphics.setClip(playerX-1+ viewX,getHeight() - hudBar.getHeight() -(playerY-scrollY)-1, 34+2, 34+2);
                        // The shield sheet uses 36 px cells drawn one pixel outside the plane,
                        // with the same velX column choice as the plane sprite.
                        graphics.drawImage(shieldImage, playerX-1+ viewX -36 -velX*36/8, getHeight() - hudBar.getHeight() -(playerY-scrollY)-1,  Graphics.TOP | Graphics.LEFT);
                    }
                }
                nodeCursor=explosionHead;
                while(nodeCursor!=null) {
                    graphics.setClip(nodeCursor.x + viewX-17, getHeight() - hudBar.getHeight() -(nodeCursor.y-scrollY)-17, 34, 34);
                    graphics.drawImage(explosionImages[nodeCursor.height], nodeCursor.x + viewX -nodeCursor.width*34 -17, (getHeight() - hudBar.getHeight() -(nodeCursor.y-scrollY))-17, Graphics.TOP | Graphics.LEFT);
                    nodeCursor = nodeCursor.prev;
                }
                // Enemy shots use the same missile flag and frame choice as tower shots. Plain
                // ones are centred enemyShotImage sprites.
                nodeCursor = enemyShotHead;
                while(nodeCursor!=null) {
                    if((nodeCursor.depth&0x400)==0) {
                        graphics.setClip(viewX, 0, getWidth(), getHeight());
                        graphics.drawImage(enemyShotImage, nodeCursor.x + viewX, getHeight() - hudBar.getHeight() -(nodeCursor.y -scrollY), Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.setClip(nodeCursor.x + viewX -(missileImage.getHeight()/3>>1), getHeight() - hudBar.getHeight() -(nodeCursor.y + (missileImage.getHeight() /3>>1)-scrollY), missileImage.getHeight()/3, missileImage.getHeight()/3);
                        // Pick the missile frame (3x3 grid) from its direction
                        int frm = 4;
                        if(nodeCursor.width>-1) {
                            if(Math.abs(nodeCursor.height)/Math.max(nodeCursor.width<<1,1)<1) {
                                frm++;
                            }
                        }
                        else {
                            if(Math.abs(nodeCursor.height)/Math.max(nodeCursor.width<<1,1)>-1) {
                                frm--;
                            }
                        }
                        if(nodeCursor.height>-1) {
                            if(Math.abs(nodeCursor.width)/Math.max(nodeCursor.height<<1,1)<1) {
                                frm-=3;
                            }
                        }
                        else {
                            if(Math.abs(nodeCursor.width)/Math.max(nodeCursor.height<<1,1)>-1) {
                                frm+=3;
                            }
                        }
                        graphics.drawImage(missileImage, nodeCursor.x + viewX -frm%3*(missileImage.getHeight()/3) -(missileImage.getHeight()/3>>1), getHeight() - hudBar.getHeight() -frm/3*(missileImage.getHeight()/3) -(nodeCursor.y-scrollY) -(missileImage.getHeight()/3>>1), Graphics.TOP | Graphics.LEFT);
                    }
                    nodeCursor = nodeCursor.prev;
                }
                graphics.setClip(viewX, 0, getWidth(), getHeight());
                if(bossUnit!=null) {
                    // A zero divisor throws, and the outer catch then abandons the rest of the
                    // frame, including the HUD.
                    graphics.setColor(0xff2020);
                    // The boss energy bar height is energy * playHeight / (hitPoints +
                    // bossParts*5), capped at playHeight. For example, energy 50, hitPoints 100,
                    // bossParts 0 and playHeight 300 give 150.
                    graphics.fillRect(viewX, 0, 2, Math.min(energy*(getHeight() - hudBar.getHeight())/(bossUnit.hitPoints+bossParts*5),getHeight() - hudBar.getHeight()));
                    graphics.fillRect(236 + viewX, 0, 2, Math.min(energy*(getHeight() - hudBar.getHeight())/(bossUnit.hitPoints+bossParts*5),getHeight() - hudBar.getHeight()));
                }
                if(flashBlue) {
                    flashBlue = false;
                    graphics.setColor(0x0000ff);
                    graphics.drawRect(viewX, 0, 237, getHeight() - hudBar.getHeight()-1);
                }
                if(flashRed) {
                    flashRed = false;
                    graphics.setColor(0xff0000);
                    graphics.drawRect(viewX, 0, 237, getHeight() - hudBar.getHeight()-1);
                }
                graphics.setColor(0xffffff);
                // Blanks everything right of the playfield before the overlays; the black side
                // fill at the end paints over the same strip.
                graphics.fillRect(238 + viewX, 0, getWidth()-238, getHeight());
                if(showLabel) {
                    graphics.setColor(0);
                    // Each label gets a black box 2 px larger than its measured text, drawn before
                    // the text itself.
                    graphics.fillRect((238 - measureText(menuItems[5]) >> 1 )-2+ viewX, 34 - countLineHeight(menuItems[5]) -2,  measureText(menuItems[5])+5, countLineHeight(menuItems[5])+5);
                    drawText(graphics, menuItems[5], settings.glyph, 119 + viewX, 34, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // This handles the second white frame of a clear. It is checked before
                // clearPending so that one request yields exactly two white frames.
                if(wipeActive) {
                    wipeActive = false;
                    graphics.setColor(0xffffff);
                    graphics.fillRect(viewX, 0, 238, getHeight()-hudBar.getHeight());
                }
                if(clearPending) {
                    clearPending = false;
                    graphics.setColor(0xffffff);
                    graphics.fillRect(viewX, 0, 238, getHeight()-hudBar.getHeight());
                    wipeActive =true;
                }
                if(paused) {
                    graphics.setColor(0);
                    graphics.fillRect((238 - measureText(menuItems[0]) >> 1 )-2+ viewX, (getHeight() >> 1) - countLineHeight(menuItems[0]) -2,  measureText(menuItems[0])+5, countLineHeight(menuItems[0])+5);
                    drawText(graphics, menuItems[0], settings.glyph, 119 + viewX, getHeight() >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // lives is set to -100 once the end message is shown. keyPressed then sees
                // lives <= 0 and ends the game on the next key.
                if(playerDown&&lives<=0&&explosionSteps==0) {
                    lives = -100;
                    graphics.setColor(0);
                    graphics.fillRect((238 - measureText(menuItems[1]) >> 1 )-2+ viewX, (getHeight() >> 1) - countLineHeight(menuItems[1]) -2,  measureText(menuItems[1])+5, countLineHeight(menuItems[1])+5);
                    drawText(graphics, menuItems[1], settings.glyph, 119+ viewX, getHeight() >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                }
                if(showMessage) {
                    // The level message is menuItems[2], then the level number encoded with the
                    // glyph sets, then menuItems[3], wrapped to the playfield width.
                    String message=wrapLines(menuItems[2]+encodeText(" "+level+" ", settings.glyphSets)+menuItems[3], 238);
                    graphics.setColor(0);
                    graphics.fillRect((238 - measureText(message) >> 1 )-2+viewX, (getHeight() >> 1) - countLineHeight(message) -2,  measureText(message)+5, countLineHeight(message)+5);
                    drawText(graphics, message, settings.glyph, 119+viewX, getHeight() >> 1, Graphics.HCENTER | Graphics.BOTTOM);
                }
                graphics.setColor(0xffffff);
                // The HUD strip is white, as tall as hudBar and the full playfield width.
                graphics.fillRect(viewX, getHeight()-hudBar.getHeight(), 238, hudBar.getHeight());
                int hudOffset = 0;
                // With soft key code -6 the bar image sits at the left, so the HUD contents move
                // right by its width plus 2.
                if(softKeyCode ==-6) {
                    hudOffset = hudBar.getWidth()+2;
                }
                int hudX = hudOffset + viewX;
                graphics.setClip(hudX, getHeight()-14, 80, 12);
                // Shows the 80x12 region starting at x 80 of the digit strip as the HUD's fixed
                // background.
                graphics.drawImage(digitImage, hudX -80, getHeight()-14,  Graphics.TOP | Graphics.LEFT);
                graphics.setClip(14 + hudX, getHeight()-14, 8, 12);
                // Two lives digits come from an 8 px wide glyph strip. For example, 37 selects
                // the glyphs at offsets 24 and 56.
                graphics.drawImage(digitImage, 14 + hudX -(lives/10)%10*8, getHeight()-14,  Graphics.TOP | Graphics.LEFT);
                graphics.setClip(24 + hudX, getHeight()-14, 8, 12);
                graphics.drawImage(digitImage, 24 + hudX -(lives%10)*8, getHeight()-14,  Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xff,0,0);
                graphics.setClip(0, 0, 238, getHeight());
                // The health bar starts 38 px into the HUD; health 50 gives 20 px.
                graphics.fillRect(38 + hudX, getHeight()-12, 2*health/5, 8);
                int place = 1;
                // Seven score digits are drawn right to left, 10 px apart, each an 8 px glyph
                // chosen by digit*8. Score 1234 puts 4 at hudX + 146 and fills the three leading
                // places with 0.
                for(int digit = 0; digit <7; digit++) {
                    int digitOffset = ((score/place)%10)<<3;
                    graphics.setClip(86 + hudX + (6-digit)*10, getHeight()-14, 8, 12);
                    graphics.drawImage(digitImage, 86 + hudX + (6-digit)*10 -digitOffset, getHeight()-14, Graphics.TOP | Graphics.LEFT);
                    place*=10;
                }
                graphics.setClip(viewX, 0, 238, getHeight());
                if(softKeyCode == -7)
                {
                    graphics.drawImage(hudBar, 238 + viewX-hudBar.getWidth(), getHeight()-hudBar.getHeight(),  Graphics.TOP | Graphics.LEFT);
                } else if(softKeyCode == -6) {
                    graphics.drawImage(hudBar, viewX, getHeight()-hudBar.getHeight(),  Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(0,0,getWidth(),getHeight());
                graphics.setColor(0);
                // Blackens both sides outside the playfield after all game drawing.
                graphics.fillRect(0,0,viewX,getHeight());
                graphics.fillRect(viewX+238,0,getWidth()-viewX-238,getHeight());
            }
            else
            {
                try
                {
                    graphics.setClip(0,0,getWidth(),getHeight());
                    // Positive lives show the win picture with caption menuItems[4]; otherwise the
                    // lose picture. The picture is loaded from its resource on every such frame.
                    if(lives>0)
                    {
                        graphics.drawImage(Image.createImage("/win.png"), 0,0,0);
                        graphics.setColor(0);
                        graphics.fillRect((getWidth() - measureText(menuItems[4]) >> 1 )-2, getHeight()-3 - countLineHeight(menuItems[4]) -2,  measureText(menuItems[4])+5, countLineHeight(menuItems[4])+5);
                        drawText(graphics, menuItems[4], settings.glyph, getWidth()/2, getHeight()-3, Graphics.HCENTER | Graphics.BOTTOM);
                        // The win path calls releaseImages twice, and each call sleeps 500 ms.
                        releaseImages();
                    }
                    else
                    {
                        graphics.drawImage(Image.createImage("/lose.png"), 0,0,0);
                    }
                    releaseImages();
                }
                catch (Exception exc) { }
                System.gc();
            }
            // Not reached when an exception is thrown, so frameTime then keeps the previous
            // frame's value.
            frameTime = System.currentTimeMillis() - startTime;
        }
        catch(Exception e) { }
    }

    /**
     * True during active play (not over, the plane not down, and no level message showing), and
     * while paused, so that the in-game menu always leads back from a pause.
     */
    public boolean canGoBack() {
        return paused || !gameOver && !playerDown && !showMessage;
    }

    /**
     * In game state, the first key after the game is over exits. Once a downed plane has burst,
     * the level either restarts (lives still positive) or the game is marked over. While paused,
     * keys are matched against the registered sequences. Otherwise they set movement velocity.
     */
    public void keyPressed(int keyCode) {
        // The base class sees every key first, even in game mode.
        super.keyPressed(keyCode);
        if(screenMode == 2) {
            // Any key after game over frees the images and sends exitCommand to the listener.
            if(gameOver) {
                releaseImages();
                listener.commandAction(exitCommand, this);
            } else if(playerDown) {
                // Keys are ignored until the plane's explosion finishes. Lives are not decremented
                // here.
                if(explosionSteps == 0) {
                    if(lives > 0) {
                        // The loop is stopped and the level is restarted from the bottom with the
                        // same data, then resumed.
                        hideNotify();
                        try {
                            Thread.sleep(500L);
                        } catch(Exception e) { }
                        resetGame();
                        showNotify();
                    } else
                        gameOver = true;
                }
            } else if(paused) {
                // Key sequences registered in initGame
                int cheat = matchKeySequence(keyCode);
                if(cheat == 0) {
                    shieldTimer = -10;
                } else if(cheat == 1) {
                    shotCount = 5;
                } else if(cheat == 2) {
                    smartBombRequested = true;
                } else if(cheat == 3) {
                    weaponType = 2;
                } else if(cheat == 4) {
                    showMessage = true;
                    // Moves the plane far above the view together with the level message.
                    playerY = scrollY + getHeight()*2 + 34;
                } else if(cheat == 5) {
                    levelSkipRequested = true;
                } else if(cheat == 6) {
                    if(!droneOn) {
                        droneX = playerX;
                        // A new drone starts at the bottom of the view below the plane; repeated
                        // triggers leave a flying one where it is.
                        droneY = scrollY;
                    }
                    droneOn = true;
                    droneHealth = 100;
                } else if(cheat == 7) {
                    spreadCount += 5;
                }
            } else if(getGameAction(keyCode) != 0) {
                switch(getGameAction(keyCode)) {
                    case UP:
                        // Up is +8 because world y grows toward the top of the screen.
                        velY = 8;
                        break;
                    case LEFT:
                        velX = -8;
                        break;
                    case RIGHT:
                        velX = 8;
                        break;
                    case DOWN:
                        velY = -8;
                        break;
                    case FIRE:
                        // Bombing is accepted only while scrollY is below the last map row
                        // (rowCount rows of 34 px).
                        if(!showMessage && rowCount*34 > scrollY)
                            bombRequested = true;
                        break;
                    default:
                        break;
                }
            } else {
                // The number keys are the fallback when the key has no game action.
                switch(keyCode) {
                    case KEY_NUM2:
                        velY = 8;
                        break;
                    case KEY_NUM4:
                        velX = -8;
                        break;
                    case KEY_NUM5:
                        if(!showMessage && rowCount*34 > scrollY)
                            bombRequested = true;
                        break;
                    case KEY_NUM6:
                        velX = 8;
                        break;
                    case KEY_NUM8:
                        velY = -8;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A release stops movement only if the velocity is still the one this key set. Releasing LEFT
     * after pressing RIGHT therefore keeps the plane moving right.
     */
    public void keyReleased(int keyCode) {
        if(getGameAction(keyCode) != 0) {
            switch(getGameAction(keyCode)) {
                case UP:
                    if(velY == 8)
                        velY = 0;
                    break;
                case LEFT:
                    if(velX == -8)
                        velX = 0;
                    break;
                case RIGHT:
                    if(velX == 8)
                        velX = 0;
                    break;
                case DOWN:
                    if(velY == -8)
                        velY = 0;
                    break;
                default:
                    break;
            }
        } else {
            switch(keyCode) {
                case KEY_NUM2:
                    if(velY == 8)
                        velY = 0;
                    break;
                case KEY_NUM4:
                    if(velX == -8)
                        velX = 0;
                    break;
                case KEY_NUM6:
                    if(velX == 8)
                        velX = 0;
                    break;
                case KEY_NUM8:
                    if(velY == -8)
                        velY = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * level starts at 0 because loadNextLevel increments it to 1. levelIndex -1 never matches a
     * level file, so the background and decorations are always loaded.
     */
    public void startNewGame(int stage, Gauge gauge) {
        levelSkipRequested = false;
        this.difficulty = stage;
        level = 0;
        lives = 3;
        score = 0;
        levelIndex = -1;
        shotCount = 2;
        weaponType = 0;
        // Forces loadNextLevel to load all images.
        hudBar = null;
        // First extra-life threshold. It is saved and loaded with the rest of the game.
        extraLifeScore = 7500;
        bunkerCount = 0;
        loadNextLevel(gauge);
    }

    /**
     * Writes the values saved at level start, not the live ones, in the order loadGame reads
     * them. level and savedLives keep only their low byte. Any failure returns null.
     */
    public byte[] saveGame(Gauge gauge) {
        try {
            // The gauge must be non-null. It reads 50 before writing and 99 after.
            gauge.setValue(50);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeByte(difficulty);
            // Writes the current level number. loadGame decrements it and loadNextLevel increments
            // it again, so the same level resumes.
            out.write(level);
            out.write(savedLives);
            out.writeInt(savedScore);
            out.writeInt(extraLifeScore);
            out.writeInt(savedShots);
            out.writeInt(savedWeapon);
            // bunkerCount and levelIndex each keep only their low byte. loadGame reads both back
            // unsigned, and levelIndex is then cast to a signed byte again.
            out.writeByte(bunkerCount);
            out.writeByte(levelIndex);
            out.close();
            gauge.setValue(99);
            // Frees the images after saving, so the next level start reloads them.
            releaseImages();
            return byteStream.toByteArray();
        } catch(Exception e) {
            return null;
        }
    }

/**
 * Loads the shared sprite sheets in order, raising the gauge by 5 after each group, 45 in total.
 * hudBar is assigned first, so a later failure leaves it non-null with the remaining images null.
 * loadNextLevel then skips this method until releaseImages or a new game clears hudBar again, and
 * the failure is not reported.
 */
private void loadImages(Gauge gauge) {
    int value = gauge.getValue();
    int step = 5;
    try {
        hudBar = Image.createImage("/options.png");
        explosionImages = new Image[2];
        explosionImages[0] = Image.createImage("/e.png");
        // Uses the same resource as trailImage in the constructor, loaded as a separate image.
        explosionImages[1] = Image.createImage("/f.png");

        gauge.setValue(value+=step);
        enemyImage = Image.createImage("/a.png");
        gauge.setValue(value+=step);
        towerImage = Image.createImage("/gt.png");
        gauge.setValue(value+=step);
        pickupImage = Image.createImage("/p.png");
        gauge.setValue(value+=step);
        playerImage = Image.createImage("/player.png");
        shieldImage = Image.createImage("/shield.png");
        gauge.setValue(value+=step);
        shotImage = Image.createImage("/shot.png");
        enemyShotImage = Image.createImage("/ashot.png");
        gauge.setValue(value+=step);
        digitImage = Image.createImage("/sb.png");
        cloudImage = Image.createImage("/cloud.png");
        gauge.setValue(value+=step);
        bombImage = Image.createImage("/d.png");
        towerShotImage = Image.createImage("/agshot.png");
        wreckImage = Image.createImage("/r.png");
        gauge.setValue(value+=step);
        shadowImage = Image.createImage("/s.png");
        missileImage = Image.createImage("/m.png");
        turretImage = Image.createImage("/t.png");
        gauge.setValue(value+=step);
        droneImage = Image.createImage("/dr.png");
        bunkerImage = Image.createImage("/b.png");
        rotorImage = Image.createImage("/ro.png");
    } catch(Exception e) { }
}

/**
 * Advances level and starts it. It snapshots the values for saving, reloads images when hudBar is
 * null, and resets per-life state. It then parses the resource named by the level number, loads
 * the boss and level-set images, applies instant pickups and scatters clouds. A missing or short
 * level file throws into the final catch and sets gameOver. The gauge must be non-null and ends at
 * 100 either way.
 */
public void loadNextLevel(Gauge gauge) {
    loaded = true;
    int step = 10;
    int value = 10;
    level++;
    // From level 6 on, the weapon and extra shots carried from earlier levels are dropped before
    // the snapshot.
    if(level==6) {
        shotCount = 2;
        weaponType = 0;
    }
    gauge.setValue(value);
    // Taken before anything is loaded, so saveGame and a resumed game start from these values.
    savedScore= score;
    savedLives= lives;
    savedShots = shotCount;
    savedWeapon= weaponType;
    if(hudBar == null) {
        step = 5;
        loadImages(gauge);
        value = gauge.getValue();
    } else
        needsClear = true;
    // The previous boss image is dropped even when the new level has no boss.
    bossImage=null;
    gauge.setValue(value += step);
    resetGame();
    // Set before the level file is read, so a failed read still leaves painting enabled with
    // gameOver set.
    running = true;
    // The enemies' reload range drops by one every two levels. For example, level 5 gives
    // 20 - 2 = 18.
    reloadRange = 20-(level>>1);
    System.gc();
    try {
        // getResourceAsStream returns null for a missing file. The first read then throws and is
        // caught below.
        InputStream is = getClass().getResourceAsStream("/" + level);
        DataInputStream dis = new DataInputStream(is);
        gauge.setValue(value+=step);
        // File layout: rowCount (u8); decorations (u16 count, 3 u8 each); events (u16 count, s16 +
        // 3 u8 each); pickups (u16 count, 3 u8 each); bossPattern (u8); bossType (u8); levelIndex
        // (s8).
        rowCount = dis.readUnsignedByte();
        decorationList = new short[dis.readUnsignedShort()][3];
        for(int index = 0; index <decorationList.length; index++) {
            decorationList[index][0] = (short)dis.readUnsignedByte();
            decorationList[index][1] = (short)dis.readUnsignedByte();
            decorationList[index][2] = (short)dis.readUnsignedByte();
        }
        eventList = new short[dis.readUnsignedShort()][4];
        for(int index = 0; index <eventList.length; index++) {
            eventList[index][0] = dis.readShort();
            eventList[index][1] = (short)dis.readUnsignedByte();
            eventList[index][2] = (short)dis.readUnsignedByte();
            eventList[index][3] = (short)dis.readUnsignedByte();
        }
        pickupList = new short[dis.readUnsignedShort()][3];
        for(int index = 0; index <pickupList.length; index++) {
            pickupList[index][0] = (short)dis.readUnsignedByte();
            pickupList[index][1] = (short)dis.readUnsignedByte();
            pickupList[index][2] = (short)dis.readUnsignedByte();
        }
        bossPattern = dis.readUnsignedByte();
        // A non-zero bossType loads the matching boss image; 0 means no boss image.
        bossType = dis.read();
        gauge.setValue(value+=step);
        if(bossType!=0)
        { try {
            bossImage = Image.createImage("/b" + bossType + ".png");
            gauge.setValue(value+=step);
        }
        catch(Exception e) {
        }
        }
        // Read signed, so it can be compared directly with levelIndex, whose reset value is -1.
        byte newLevelIndex = dis.readByte();
        is.close();
        // The background and decorations are reloaded only when the level index changes or the
        // decoration image is missing.
        if(newLevelIndex != levelIndex || decorationImage==null) {
        levelIndex = newLevelIndex;
                try {
                    backgroundImage = Image.createImage("/bd" + levelIndex + ".png");
                    gauge.setValue(value+=step);
                }
                catch(Exception e) {
                }
                try {
                    decorationImage = Image.createImage("/tr" + levelIndex + ".png");
                    gauge.setValue(value+=step);
                }
                catch(Exception e) {
                }
        }
        // Starts from the values saved before the level. Pickups whose third field is 0 are
        // applied immediately: type 0 adds a shot, and types 2 and 3 set the weapon.
        shotCount = savedShots;
        weaponType = savedWeapon;
        for(int index = 0; index <pickupList.length; index++) {
            // Other pickup types with third field 0 have no effect here.
            if(pickupList[index][2]==0)
                if(pickupList[index][0]==0)
                    shotCount++;
                else if(pickupList[index][0]==2)
                    weaponType = 1;
                else if(pickupList[index][0]==3)
                    weaponType = 2;
        }
        gauge.setValue(value+=step);
        cloudHead = null;
        int row = hudBar.getHeight();
        // Rows run from the HUD height up to the play-area height plus one cloud height. For
        // example, cloud height 40 tests randomInt(20) on each row.
        while(row < getHeight() - hudBar.getHeight() +cloudImage.getHeight()) {
        if(randomInt(cloudImage.getHeight()>>1)==0) {
                // x ranges from minus the cloud width up to the screen width, so clouds can start
                // partly off the left edge. y is the row itself.
                loopNode = new GridNode(this, randomInt(getWidth()+cloudImage.getWidth())-cloudImage.getWidth(), row, 0, 0, 0);
                loopNode.prev = cloudHead;
                cloudHead = loopNode;
                // New clouds go at the head, and the older node's next points back to the new one,
                // so the list is linked both ways.
                if(cloudHead.prev!=null)
            cloudHead.prev.next = cloudHead;
            }
            row++;
        }
    }
    catch(Exception e) {
        gameOver = true;
    }
    // Set even when the level failed to load, so the progress display always completes.
    gauge.setValue(100);
}
}
