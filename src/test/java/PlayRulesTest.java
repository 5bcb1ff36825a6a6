/*
 * Builds a GameScreen by hand on slot 1 set to level 1, stage 1, finishes its intro, and steps
 * frames until the stage transition is over. The tests move the player by running frames and by
 * calling tryJump, crouch and activateBeastMode directly. Health, jump velocity and the tile map
 * are private, so they are read through Phone.get. stageOne gives each test a fresh GameScreen,
 * while the MIDlet and the offscreen Graphics are set up once per class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, on stage 1 of level 1 (niveles1.dat, Nivel1: a pit at columns 36-37, a
 * wall 5 at 44, enemies 20, 21, 22, 23 at 52, 60, 68, 76 in the row the player runs in, the exit at
 * 84), driven frame by frame as GameCanvas2 drives it: update, then paint.
 */
public class PlayRulesTest {
    /**
     * The columns must match the map in the class comment; ROW is the map row tile() reads.
     */
    private static final int PIT = 36, WALL = 44, ENEMY20 = 52, ENEMY21 = 60, ENEMY22 = 68, ENEMY23 = 76, ROW = 5;
    /**
     * One offscreen Graphics shared by all tests, because every frame paints.
     */
    private static Graphics screen;
    private GameScreen game;

    @BeforeClass
    public static void phone() {
        Phone.start();
        screen = Image.createImage(240, 320).getGraphics();
    }

    @Before
    public void stageOne() {
        game = new GameScreen();
        game.setScreenSize(320, 240);
        game.levelStates[1] = 1;
        game.currentLevel = 1;
        game.stage = 1;
        // paintIntro moves the intro on as it paints, so it is called until introDone; frames then
        // run until transitionState returns to 0.
        while (!game.introDone) {
            game.paintIntro(screen);
        }
        while (game.transitionState != 0) {
            frame();
        }
    }

    private void frame() {
        // Each frame advances the game by 10 ms before painting.
        game.update(10L);
        game.paintPlay(screen);
    }

    private byte tile(int column) {
        // tileMap is indexed [column][row]; an enemy cell holds its number, and a defeated enemy
        // or broken wall reads 0 or below.
        return ((byte[][]) Phone.get(game, "tileMap"))[column][ROW];
    }

    private int health() {
        return (Byte) Phone.get(game, "health");
    }

    private int velocity() {
        return (Byte) Phone.get(game, "jumpVelocity");
    }

    private int column() {
        return Phone.column(game);
    }

    private void runTo(int column) {
        // The loop stops after 400 frames, so a player who dies or is stopped cannot hang the
        // test.
        for (int i = 0; i < 400 && column() < column; i++) {
            frame();
        }
    }

    /**
     * The loop ends only when scrollY stayed the same for a frame and velocity is not negative, so
     * a pause at the top of a jump does not count as landed.
     */
    private void land() {
        int previous;
        do {
            previous = game.scrollY;
            frame();
        } while (game.scrollY != previous || velocity() < 0);
    }

    /**
     * Landing two columns before the pit gives tryJump ground to jump from, and landing four
     * columns past it puts the player on solid ground.
     */
    private void jumpThePit() {
        runTo(PIT - 2);
        land();
        game.tryJump();
        runTo(PIT + 4);
        land();
    }

    /**
     * Crouching one column before the target and running one column past it keeps the crouch over
     * the target cell.
     */
    private void crouchAt(int column) {
        runTo(column - 1);
        game.crouch();
        runTo(column + 1);
    }

    @Test
    public void jumpNeedsGroundOrAWallAheadAndNotTwice() {
        // Right after the intro the player is still falling (positive velocity), and tryJump must
        // refuse.
        frame();
        game.tryJump();
        assertTrue("no jump while falling", velocity() > 0);

        land();
        int ground = game.scrollY;
        game.tryJump();
        // From the ground a jump sets velocity to -20; the frame then changes it, and a second
        // tryJump must leave that value alone.
        assertEquals(-20, velocity());
        frame();
        int rising = velocity();
        game.tryJump();
        assertEquals("no second jump in the air", rising, velocity());
        frame();
        assertTrue(game.scrollY < ground);

        jumpThePit();
        assertEquals("cleared the pit", 2, game.lives);

        runTo(WALL);
        // The hit may come a few frames after the wall column is reached; health drops by 6, from
        // 60 to 54.
        for (int i = 0; i < 5 && health() == 60; i++) {
            frame();
        }
        assertEquals("the wall ahead hurts", 54, health());
        assertTrue("and throws the player over it", velocity() < 0);
        assertEquals(1, game.wallHitFlag);
    }

    @Test
    public void crouchingDefeatsEnemiesAndBreaksWallsButNotEnemy22() {
        jumpThePit();
        crouchAt(WALL);
        assertEquals("the wall is broken for good", 0, tile(WALL));
        assertEquals(60, health());

        // Zeroing energy makes 32 the total the two defeats add.
        game.energy = 0;
        crouchAt(ENEMY20);
        crouchAt(ENEMY21);
        assertTrue("defeated", tile(ENEMY20) <= 0 && tile(ENEMY21) <= 0);
        assertEquals("each defeat gives energy", 32, game.energy);

        int before = health();
        crouchAt(ENEMY22);
        // Enemy 22 keeps its cell at 22 through a crouch and still takes health.
        assertEquals(22, tile(ENEMY22));
        assertTrue(health() < before);
    }

    @Test
    public void hitsCostHealthOncePerCooldownNoneInBeastModeAndTheLastOneALife() {
        jumpThePit();
        crouchAt(WALL);
        crouchAt(ENEMY20);
        int before = health();
        // Passing through enemy 21 without crouching costs 6 once, not once per frame in contact.
        runTo(ENEMY21 + 2);
        assertEquals("one hit while passing an enemy", before - 6, health());

        runTo(ENEMY22 - 2);
        game.activateBeastMode();
        runTo(ENEMY23 + 1);
        assertTrue("beast mode defeats anything", tile(ENEMY22) <= 0 && tile(ENEMY23) <= 0);
        assertEquals(before - 6, health());

        // A defeated enemy keeps its negated cell until its defeat animation ends.
        ((byte[][]) Phone.get(game, "tileMap"))[ENEMY22][ROW] = -22;
        // restoreMap makes the negated -22 positive again, keeps the broken wall at 0 and refills
        // health to 60.
        game.restoreMap();
        assertEquals("restoreMap brings defeated enemies back", 22, tile(ENEMY22));
        assertEquals(21, tile(ENEMY21));
        assertEquals("a broken wall stays gone", 0, tile(WALL));
        assertEquals(60, health());

        // At health 6 the next hit, from enemy 20, empties it: lives go from 2 to 1 and the
        // respawn countdown starts. Once the countdown goes below 0, the stage restarts at full
        // health before the pit.
        Phone.set(game, "health", (byte) 6);
        jumpThePit();
        runTo(ENEMY20 + 1);
        assertEquals("the last hit costs a life", 1, game.lives);
        assertTrue(game.respawnTimer > 0);
        while (game.respawnTimer >= 0) {
            frame();
        }
        assertEquals(1, game.lives);
        assertEquals("the stage restarts", 60, health());
        assertTrue(column() < PIT);
    }

    @Test
    public void aFallIntoThePitCostsALife() {
        // Running past the pit edge without a jump: within 30 frames the fall takes a life, and
        // respawnTimer rises from below 0 to above 30.
        runTo(PIT + 1);
        for (int i = 0; i < 30 && game.respawnTimer < 0; i++) {
            frame();
        }
        assertEquals(1, game.lives);
        assertTrue(game.respawnTimer > 30);
    }

    @Test
    public void aMissingSectionLeavesTheMapAsItWas() {
        Object map = Phone.get(game, "tileMap");
        int columns = game.mapCols;
        // A section name the file does not hold must leave the same tileMap object, the same
        // column count and enemy 20 in place.
        game.loadLevelFile("Nivel9");
        assertSame(map, Phone.get(game, "tileMap"));
        assertEquals(columns, game.mapCols);
        assertEquals(20, tile(ENEMY20));
    }
}
