/*
 * Starts figure 1 in training and takes the last life twice by letting the player run into the
 * pit. The first game-over dialog checks the row wrap and Retry, and the second checks Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Losing the last life, the game-over dialog, Retry, and Exit to the main menu. */
public class GameOverTest {

    /**
     * With lives at 0 the pit fall drops lives below zero. The banner runs first, and the dialog
     * counts as open only once menuDirection is negative and respawnTimer has settled at -1, with
     * row 1 selected.
     */
    private static void loseTheLastLife(GameCanvas2 canvas) {
        GameScreen game = canvas.gameState;
        game.lives = 0;
        Phone.await("a fall into the pit", () -> game.lives < 0);
        assertTrue("the banner first", game.respawnTimer > 0);
        Phone.await("the dialog", () -> canvas.menuDirection < 0 && game.respawnTimer == -1);
        assertEquals(1, canvas.selectedItem);
    }

    @Test
    public void retryGivesTwoLivesOnTheRestoredMapAndExitLeaves() {
        GameCanvas2 canvas = Phone.newGame(1);
        GameScreen game = canvas.gameState;
        Phone.awaitPlay(game, 0, 0);
        loseTheLastLife(canvas);
        Phone.press(Canvas.UP);
        assertEquals("two rows: up wraps to Exit", 2, canvas.selectedItem);
        Phone.press(Canvas.DOWN);
        assertEquals(1, canvas.selectedItem);

        Phone.press(Canvas.FIRE);
        assertEquals(2, game.lives);
        assertEquals("play goes on", 1, canvas.menuDirection);
        // A column below 20 shows the player was put back at the stage start, short of the pit at
        // 36.
        assertTrue("from the start of the stage", Phone.column(game) < 20);
        Phone.pressCode(-6);
        Phone.press(Canvas.UP);
        // UP now wraps to row 4, so the pause menu has its four rows again and the dialog's
        // two-row limit is gone.
        assertEquals("the pause menu has its four rows again", 4, canvas.selectedItem);
        Phone.pressCode(-6);

        loseTheLastLife(canvas);
        // DOWN from row 1, Retry, selects row 2, Exit.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Phone.await("the main menu", () -> Phone.current() instanceof GameCanvas);
        Phone.mainMenu();
    }
}
