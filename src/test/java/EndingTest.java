import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The fortress, the road home and the ending, then back to the main menu. */
public class EndingTest {

    @Test
    public void afterTheFortressTheRoadHomeRunsToTheEndingWhichWaitsForFire() {
        GameScreen game = Phone.newGame(1).gameState;
        Phone.awaitPlay(game, 0, 0);
        Phone.pressAt(game, 34, Canvas.UP);
        // Wait until the exit's transition is pending, so the level and stage set next are what it
        // reads.
        Phone.await("the end of training", () -> game.transitionPending);
        // Let this exit count as the end of the third stage of the third land: the fortress is next.
        game.currentLevel = 3;
        game.stage = 3;

        // Slot 4 is the fortress, and its play starts at stage 1.
        Phone.awaitPlay(game, 4, 1);
        Phone.pressAt(game, 34, Canvas.UP);       // the pit
        Phone.pressAt(game, 43, Canvas.DOWN);     // the wall
        Phone.pressAt(game, 48, Canvas.FIRE);     // enemy 20
        Phone.pressAt(game, 56, Canvas.RIGHT);    // enemy 21
        Phone.pressAt(game, 65, Canvas.LEFT);     // beast mode for 22, 23 and the boss
        // Stage 19 with text 30 shown is the fortress's fall, and the road home in slot 5 follows
        // at stage 20.
        Phone.await("the fortress falls", () -> game.stage == 19 && LocalizedStrings.getString(30).equals(Phone.dialog(game).getText()));

        Phone.awaitPlay(game, 5, 20);
        assertEquals("the road home", -1, game.levelStates[5]);
        Phone.await("the ending", () -> game.currentLevel == 6 && LocalizedStrings.getString(32).equals(Phone.dialog(game).getText()));
        // Past 100 timer ticks the ending is still up with transitionState 1, so only FIRE moves
        // on.
        Phone.await("it stays up", () -> game.transitionTimer > 100);
        assertEquals(1, game.transitionState);
        TextPanel ending = Phone.dialog(game);
        // Every ending line must fit between the panel's text x and the screen's right edge.
        for (String line : ending.lines) {
            assertTrue(line, ending.textX + ending.font.stringWidth(line) <= game.screenWidth);
        }

        Phone.press(Canvas.FIRE);
        Phone.await("the main menu", () -> Phone.current() instanceof GameCanvas);
        Phone.mainMenu();
    }
}
