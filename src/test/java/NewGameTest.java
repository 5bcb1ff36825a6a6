/*
 * Follows New game from the main menu: choosing figure 2, the story text and FIRE into training.
 * It then checks the level order given to that figure and that the player starts running without a
 * key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** New game, the character selection, the story and the training level. */
public class NewGameTest {

    @Test
    public void aFigureAndTheStoryLeadIntoTrainingWithTheFiguresLevelOrder() throws InterruptedException {
        GameCanvas title = Phone.mainMenu();
        Phone.pick(0);
        assertTrue("the selection shows", title.selectionShown);
        // Three RIGHT presses reach figure 3, and one LEFT steps back to figure 2.
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        assertEquals(3, title.selectedCharacter);
        Phone.press(Canvas.LEFT);
        assertEquals(2, title.selectedCharacter);
        // lineLength past the screen width means the selection's lines have finished drawing.
        Phone.await("the selection lines", () -> title.lineLength > GameCanvas.screenWidth);
        Thread.sleep(3000); // the player looks at the figure a while; the title thread idles meanwhile

        Phone.press(Canvas.FIRE);
        // The first FIRE starts the story; after 80 frames its text has started scrolling, and the
        // second FIRE skips the rest.
        Phone.await("the story scene", () -> title.introDone && title.frameCounter > 80);
        TextPanel story = (TextPanel) Phone.get(title, "storyPanel");
        assertEquals(LocalizedStrings.getString(21), story.getText());
        assertTrue("the story scrolls", story.scrollOffset > 0);
        Phone.press(Canvas.FIRE);

        Phone.await("the game", () -> Phone.current() instanceof GameCanvas2);
        GameScreen game = ((GameCanvas2) Phone.current()).gameState;
        // Figure 2's slots: training (0), then levels 2, 3, 1 and 4, then -1, the road home of
        // EndingTest, and a last entry of -10.
        assertArrayEquals(new int[] {0, 2, 3, 1, 4, -1, -10}, game.levelStates);
        Phone.await("training", () -> game.introDone && !game.needsReload);
        assertEquals(0, game.currentLevel);
        assertEquals(0, game.stage);
        // The training map is 63 columns wide.
        assertEquals("the training map", 63, game.mapCols);
        // Text 23 is training's intro, following Phone.awaitPlay's rule of 23 plus the level.
        assertEquals(LocalizedStrings.getString(23), Phone.dialog(game).getText());
        int start = game.scrollX;
        // Without any key the scroll grows by more than 100 pixels, so the run starts on its own.
        Phone.await("the run", () -> game.scrollX > start + 100);
    }
}
