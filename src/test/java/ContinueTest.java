/*
 * Continues once with nothing saved, exits, plays figure 3's new game into slot 1, exits again,
 * then continues, so the final Continue can only find slot 1 through what that play saved.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Continue starts training while nothing is saved, and the saved level order once play saved it. */
public class ContinueTest {

    /**
     * Menu item 1 is Continue; waits until the play canvas replaces the title and returns its
     * state.
     */
    private static GameScreen continueGame() {
        Phone.pick(1);
        Phone.await("the game", () -> Phone.current() instanceof GameCanvas2);
        return ((GameCanvas2) Phone.current()).gameState;
    }

    /**
     * Soft key -6 opens the pause menu, UP from its first row wraps to the last row, Exit, and
     * FIRE on it hands back to a main-menu canvas.
     */
    private static void exitToTheMenu() {
        Phone.pressCode(-6);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        Phone.await("the main menu", () -> Phone.current() instanceof GameCanvas);
    }

    @Test
    public void continueReadsWhatPlaySaved() {
        GameScreen game = continueGame();
        Phone.awaitPlay(game, 0, 0);
        exitToTheMenu();

        game = Phone.newGame(3).gameState;
        Phone.awaitPlay(game, 0, 0);
        assertEquals("a new game after a game starts with training too", 0, game.currentLevel);
        // Jumping at column 34 clears training's pit, so the run reaches the exit and then slot 1.
        Phone.pressAt(game, 34, Canvas.UP);
        Phone.awaitPlay(game, 1, 1);
        exitToTheMenu();

        game = continueGame();
        Phone.awaitPlay(game, 1, 1);
        assertEquals("figure 3's order, from its first land", 3, game.levelStates[1]);
        assertEquals(3, game.savedRecord);
    }
}
