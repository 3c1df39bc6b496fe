/*
 * Each test starts from startNewGame, may clear the level with emptyLevel, sets canvas fields
 * directly and then lets run() drive the loop, so the assertions read whatever state the loop
 * left. The MIDlet and canvas are static and shared, so every test depends on the @Before reset
 * rather than on test order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Gauge;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules GameLoop applies, on the MIDlet's own game canvas loaded through its new-game hook
 * and run off screen for a while.
 */
public class GameRulesTest {

    /**
     * Set once for the class, after the slideshow state shows that the canvas exists.
     */
    static AttackMissionBS midlet;
    static TowerDefenseCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        midlet = GameHarness.start();
        GameHarness.reach(midlet, 3);
        game = (TowerDefenseCanvas) midlet.canvas;
    }

    @Before
    public void newGame() {
        // Reloads level 1 and resets the game before each test; the gauge receives loading
        // progress and ends at 100, as the first test shows.
        game.startNewGame(2, new Gauge(null, false, 100, 0));
    }

    /** Runs the game loop for about the given time. */
    static void run(long millis) throws Exception {
        // animating is the loop's run flag: clearing it after the sleep lets the loop end, and
        // join waits so the test reads settled fields.
        game.animating = true;
        Thread loop = new Thread(new GameLoop(game, null));
        loop.start();
        Thread.sleep(millis);
        game.animating = false;
        loop.join();
    }

    /**
     * Leaves the level with one enemy scheduled at its far end, so that only what a test adds
     * takes part and the level does not end.
     */
    static void emptyLevel() {
        // The fourth field is the row an event fires at; a non-empty list keeps the level from
        // ending, which the level-end test shows by emptying it.
        game.eventList = new short[][] {{0, 1, 0, 47}};
        game.pickupList = new short[0][3];
        game.enemyHead = null;
        game.towerHead = null;
        game.pickupHead = null;
    }

    @Test
    public void levelFilesAreReadInTurnAndAMissingOneEndsTheGame() throws Exception {
        Gauge gauge = new Gauge(null, false, 100, 0);
        assertEquals(1, game.level);
        assertEquals(56, game.rowCount);
        assertEquals(7, game.decorationList.length);
        assertEquals(21, game.eventList.length);
        // Events are kept in non-decreasing order of their fourth field.
        for (int i = 1; i < game.eventList.length; i++)
            assertTrue(game.eventList[i - 1][3] <= game.eventList[i][3]);
        assertEquals(7, game.pickupList.length);
        // the row 0 pickup (an extra shot) is applied at once
        assertEquals(3, game.shotCount);
        assertEquals(0, game.bossType);
        // Loading level 2 fills the gauge to 100 and keeps level 1's shot count, while the boss
        // fields come from the new level.
        game.loadNextLevel(gauge);
        assertEquals(100, gauge.getValue());
        assertEquals(2, game.level);
        assertEquals(48, game.rowCount);
        assertEquals(2, game.bossType);
        assertEquals(3, game.bossPattern);
        assertEquals(1, game.levelIndex);
        assertNotNull(game.bossImage);
        assertEquals(3, game.shotCount);
        assertFalse(game.gameOver);
        // No third level loads, so the loader sets gameOver instead of failing.
        game.loadNextLevel(gauge);
        assertTrue(game.gameOver);
    }

    @Test
    public void shotsWearDownAnEnemyAndABunkerTakesThemWithoutScore() throws Exception {
        emptyLevel();
        // A lone enemy with offsetY 120 past the plane's y. Within 1500 ms the shots destroy it,
        // and the score rises by at least 100 × (difficulty + 1), which is 300 at difficulty 2.
        GridUnit enemy = new GridUnit(game, new short[] {0, 1, 3, 0});
        enemy.offsetY = game.playerY + 120;
        game.enemyHead = enemy;
        run(1500);
        assertNull(game.enemyHead);
        assertTrue(game.score >= 100 * (game.difficulty + 1));
        // With 256 in its first field the unit loses hit points to shots but gives no score and
        // stays in the list; 16777215 hit points keep it alive through the run.
        GridUnit bunker = new GridUnit(game, new short[] {256, 1, 3, 0});
        bunker.hitPoints = 16777215;
        bunker.offsetY = game.scrollY + 200;
        game.enemyHead = bunker;
        int score = game.score;
        run(500);
        assertEquals(score, game.score);
        assertTrue(bunker.hitPoints < 16777215);
        assertTrue(game.enemyHead == bunker);
        // two shots of one volley inside the same enemy both hit it
        emptyLevel();
        GridUnit target = new GridUnit(game, new short[] {0, 1, 0, 0});
        target.hitPoints = 100;
        target.offsetY = game.playerY + 120;
        game.enemyHead = target;
        game.shotHead = null;
        for (int k = 0; k < 2; k++) {
            // Both shots start at the same spot, 34 before the target's offsetY. They are linked
            // as a doubly linked list with the newest at shotHead and older shots reached through
            // prev.
            GridNode shot = new GridNode(game, 17, target.offsetY - 34, 0, 24, 1);
            shot.prev = game.shotHead;
            if (game.shotHead != null)
                game.shotHead.next = shot;
            game.shotHead = shot;
        }
        run(500);
        // 98 means each of the two shots took one point.
        assertEquals(98, target.hitPoints);
    }

    @Test
    public void pickupsRestoreHealthAndChangeTheWeapon() throws Exception {
        emptyLevel();
        // Pickup type 4, placed 8 past the plane: health goes from 50 to 60 and 25 is added to the
        // score.
        game.health = 50;
        game.pickupHead = new GridNode(game, game.playerX, game.playerY + 8, 4, 0, 0);
        run(300);
        assertEquals(60, game.health);
        assertEquals(25, game.score);
        // Type 2 sets weaponType 1 with two shots; a second type 2 adds a third shot.
        game.pickupHead = new GridNode(game, game.playerX, game.playerY + 8, 2, 0, 0);
        run(300);
        assertEquals(1, game.weaponType);
        assertEquals(2, game.shotCount);
        game.pickupHead = new GridNode(game, game.playerX, game.playerY + 8, 2, 0, 0);
        run(300);
        assertEquals(3, game.shotCount);
    }

    @Test
    public void pointsEarnAnExtraLifeAndDeathCostsOne() throws Exception {
        emptyLevel();
        // One point past the threshold earns a life, and the threshold then reads 15000.
        game.score = game.extraLifeScore + 1;
        int lives = game.lives;
        run(300);
        assertEquals(lives + 1, game.lives);
        assertEquals(15000, game.extraLifeScore);
        // Zero health costs the life just gained and sets playerDown; after about five seconds the
        // plane returns with health 100.
        game.health = 0;
        run(300);
        assertEquals(lives, game.lives);
        assertTrue(game.playerDown);
        // after the explosion sequence the plane comes back
        run(5000);
        assertFalse(game.playerDown);
        assertEquals(100, game.health);
    }

    @Test
    public void aLevelEndsOnceNothingIsLeftAndThePlaneFliesOff() throws Exception {
        emptyLevel();
        run(300);
        assertFalse(game.showMessage);
        game.eventList = new short[0][4];
        // Emptying eventList is what lets the level end: showMessage turns on, and in the next 300
        // ms the plane's y grows by more than 4 × 5 = 20.
        run(300);
        assertTrue(game.showMessage);
        int y = game.playerY;
        run(300);
        assertTrue(game.playerY - y > 4 * 5);
    }

    @Test
    public void theBossFallsWhenItsPartsAreSpentAndGives1000() throws Exception {
        game.loadNextLevel(new Gauge(null, false, 100, 0));
        // the boss row is 38; jump the view there, invulnerable
        game.scrollY = 960;
        game.playerY = game.scrollY + 42;
        game.shieldTimer = -10;
        run(500);
        assertNotNull(game.bossUnit);
        assertEquals(3, game.bossParts);
        int parts = 0;
        // The parts hang off bossUnit through prev links, with each part's unit reached through
        // next; their hit points plus the boss's own make up energy.
        for (GridUnit part = game.bossUnit.prev; part != null; part = part.prev) {
            assertNotNull(part.next);
            parts += part.next.hitPoints;
        }
        assertEquals(game.bossUnit.hitPoints + parts, game.energy);
        // Driving every part far below zero spends them all at once; the boss must then be gone
        // within 3 s, with at least 1000 added to the score.
        for (GridUnit part = game.bossUnit.prev; part != null; part = part.prev)
            part.next.hitPoints = -100000;
        int score = game.score;
        run(3000);
        assertNull(game.bossUnit);
        assertTrue(game.score >= score + 1000);
    }
}
