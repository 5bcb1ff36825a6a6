/*
 * Plays figure 1 from the main menu through training and the first stage of slot 1, with each key
 * pressed when the player reaches a given map column. Between stages it reads the Settings record
 * store to check what was saved.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Play through training and a stage with the keys, on to the next stage, with progress saved. */
public class PlayTest {

    /**
     * Record 1 holds two ints and a byte, read in that order; the assertions label them the order,
     * the slot and resumable.
     */
    private static int[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        return new int[] {in.readInt(), in.readInt(), in.readByte()};
    }

    @Test
    public void theKeysGetThePlayerThroughTheExitsAndEachLevelIsSaved() throws Exception {
        GameScreen game = Phone.newGame(1).gameState;
        Phone.awaitPlay(game, 0, 0);
        // The wait's label puts music loading at scrollX 200; play goes on while the level music
        // starts.
        Phone.await("the level music from scrollX 200", () -> game.musicLoaded && game.musicPlayer != null);
        Phone.pressAt(game, 34, Canvas.UP);       // the pit at 36
        Phone.pressAt(game, 43, Canvas.DOWN);     // the wall at 44
        // Training's last obstacle, the boss's wall at 52, is crouched through like the first
        // wall.
        Phone.pressAt(game, 51, Canvas.DOWN);     // the boss's wall at 52
        Phone.await("the exit", () -> game.transitionPending);
        Phone.await("its text", () -> LocalizedStrings.getString(31).equals(Phone.dialog(game).getText()));

        Phone.awaitPlay(game, 1, 1);
        assertEquals("level 1 first for figure 1", 1, game.levelStates[1]);
        assertEquals("saved: the order, the slot, resumable", "[1, 1, 1]", java.util.Arrays.toString(saved()));
        Phone.pressAt(game, 34, Canvas.UP);       // the pit
        Phone.pressAt(game, 43, Canvas.DOWN);     // the wall
        // Each key is pressed four columns before its enemy: FIRE for 20 and RIGHT for 21, then
        // LEFT at 65 for beast mode.
        Phone.pressAt(game, 48, Canvas.FIRE);     // enemy 20 at 52
        Phone.pressAt(game, 56, Canvas.RIGHT);    // enemy 21 at 60
        Phone.pressAt(game, 65, Canvas.LEFT);     // beast mode for 22 and 23
        Phone.await("the exit", () -> game.transitionPending);
        Phone.await("stage complete", () -> LocalizedStrings.getString(29).equals(Phone.dialog(game).getText()));

        Phone.awaitPlay(game, 1, 2);
        assertEquals("no life lost", 2, game.lives);
        // Moving on to stage 2 leaves the record at [1, 1, 1], the same as after training.
        assertEquals("[1, 1, 1]", java.util.Arrays.toString(saved()));
    }
}
