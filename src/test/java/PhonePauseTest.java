/*
 * Calls the MIDlet's pauseApp and startApp through the emulator, then covers the game with a Form
 * and shows the canvas again. Resuming must keep the same canvas with play going on, while losing
 * the display must open the pause menu and leave it open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The phone pauses and resumes the MIDlet, and another screen takes the game's place. */
public class PhonePauseTest {

    @Test
    public void pauseAndStartLeaveTheGameWhereItWasAndLosingTheScreenOpensThePauseMenu() throws Exception {
        GameCanvas2 canvas = Phone.newGame(1);
        GameScreen game = canvas.gameState;
        Phone.awaitPlay(game, 0, 0);

        MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet);
        phone.pauseApp();
        phone.startApp();
        // bgScrollX works as a frame clock: ten frames after startApp the same canvas must still
        // show, with no second splash.
        int x = game.scrollX, frames = game.bgScrollX;
        Phone.await("ten frames", () -> game.bgScrollX > frames + 10);
        assertSame("no second splash", canvas, Phone.current());
        Phone.await("play goes on", () -> game.scrollX > x);

        Display display = Display.getDisplay(Phone.midlet);
        display.setCurrent(new Form("a call"));
        // Taking the display away opens the pause menu without any key press.
        Phone.await("the pause menu", () -> canvas.menuDirection < 0);
        display.setCurrent(canvas);
        Phone.await("the game back", () -> Phone.current() == canvas);
        assertEquals("still paused", -1, canvas.menuDirection);
        // The menu opened this way starts on row 1, Continue.
        assertEquals(1, canvas.selectedItem);
    }
}
