/*
 * Sets Spanish in Options, starts figure 1's training, and opens and closes the pause menu with
 * the soft keys -6 and -7. It then walks the menu's rows: 1 Continue, 2 music, 3 vibration, 4
 * Exit. After Exit a new title canvas must keep the language, music and vibration chosen during
 * play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The pause menu over the level, its four rows, and Exit back to a fresh main menu. */
public class PauseMenuTest {

    @Test
    public void aSoftKeyPausesTheRowsWrapAndExitKeepsTheChoices() {
        GameCanvas title = Phone.mainMenu();
        // Options row 2 is language; one RIGHT selects Spanish, and FIRE returns to the menu.
        Phone.pick(2);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        assertEquals("Spanish before the game", "Opciones", LocalizedStrings.getString(4));

        GameCanvas2 canvas = Phone.newGame(1);
        GameScreen game = canvas.gameState;
        Phone.awaitPlay(game, 0, 0);
        Phone.pressCode(-6);
        assertEquals("the menu is up", -1, canvas.menuDirection);
        // bgScrollX keeps counting while paused, so it serves as a frame clock while scrollX must
        // stay put.
        int x = game.scrollX, frames = game.bgScrollX;
        Phone.await("ten frames", () -> game.bgScrollX > frames + 10);
        assertEquals("play stands still", x, game.scrollX);
        Phone.pressCode(-7);
        assertEquals("and goes on", 1, canvas.menuDirection);

        // Either soft key toggles the menu: -7 closed it above and opens it here, with row 1,
        // Continue, selected.
        Phone.pressCode(-7);
        Phone.press(Canvas.UP);
        assertEquals("up wraps to Exit", 4, canvas.selectedItem);
        Phone.press(Canvas.DOWN);
        assertEquals("down wraps to Continue", 1, canvas.selectedItem);
        Phone.press(Canvas.FIRE);
        assertEquals("Continue resumes", 1, canvas.menuDirection);

        Phone.pressCode(-6);
        Phone.press(Canvas.DOWN);
        assertNotNull(game.musicPlayer);
        // LEFT on row 2 switches music off and clears the player at once, RIGHT brings it back,
        // and the last LEFT leaves it off for the check on the fresh menu.
        Phone.press(Canvas.LEFT);
        assertFalse(game.musicOn);
        assertNull("the level music stops at once", game.musicPlayer);
        Phone.press(Canvas.RIGHT);
        assertNotNull("and starts again", game.musicPlayer);
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.RIGHT);
        assertFalse("vibration off", game.vibrationOn);

        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        // Exit builds a new title canvas instead of showing the old one again, so the identity
        // check tells the two apart.
        Phone.await("a fresh title", () -> Phone.current() instanceof GameCanvas && Phone.current() != title);
        GameCanvas fresh = Phone.mainMenu();
        assertNotSame(title, fresh);
        Phone.pick(2);
        assertFalse("music off in Options", OptionsScreen.getMusicEnabled());
        assertFalse("vibration off in Options", ((OptionsScreen) Phone.get(fresh, "currentScreen")).getVibrationEnabled());
        assertEquals("still Spanish", "Opciones", LocalizedStrings.getString(4));
        assertEquals(0, fresh.languageCode);
        assertTrue(fresh.returning);
    }
}
