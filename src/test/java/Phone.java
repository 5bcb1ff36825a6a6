import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in this JVM as the phone does (shared/NOTES.md), and presses keys on
 * whatever canvas is showing. One MIDlet per JVM: each test class runs in its own fork.
 */
final class Phone {
    /**
     * The one MIDlet of this JVM, null until start runs.
     */
    static Main midlet;

    static Main start() {
        if (midlet == null) {
            // The system class loader puts the MIDlet's classes in the tests' loader, which the
            // cast to Main and the direct field reads need.
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "Main"});
            midlet = (Main) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Starts the MIDlet if needed and waits until the title has slid in and shows the main menu. */
    static GameCanvas mainMenu() {
        start();
        // Both thresholds must hold, so the title art has slid away and loading is far enough for
        // the menu to show.
        await("the main menu", () -> current() instanceof GameCanvas && ((GameCanvas) current()).loadProgress >= 75
                && ((GameCanvas) current()).artX <= -160);
        return (GameCanvas) current();
    }

    /** Moves the main menu's selection down to the item and presses FIRE on it. */
    static void pick(int item) {
        GameCanvas canvas = mainMenu();
        Object menu = canvas.getMainMenu();
        // item must be one of the menu's indices, 0 to 5. DOWN wraps, so any of them is reached.
        while ((Integer) get(menu, "selectedIndex") != item) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    /** From the main menu: New game, the figure, FIRE for the story and FIRE again to skip it. */
    static GameCanvas2 newGame(int figure) {
        GameCanvas title = mainMenu();
        pick(0);
        // RIGHT until the selected figure index reaches figure.
        while (title.selectedCharacter < figure) {
            press(Canvas.RIGHT);
        }
        // The first FIRE picks the figure and starts the story, and the second skips it.
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        await("the game", () -> current() instanceof GameCanvas2);
        return (GameCanvas2) current();
    }

    /** Waits until the stage is loaded and its intro (texts 23 to 28) has slid out, so that play is on. */
    static void awaitPlay(GameScreen game, int slot, int stage) {
        int level = game.levelStates[slot];
        // A negative level such as the road home uses text 28, and levels 0 to 4 use 23 plus the
        // level, so level 3 shows text 26.
        String intro = LocalizedStrings.getString(level < 0 ? 28 : 23 + level);
        await("stage " + stage + " of slot " + slot, () -> game.currentLevel == slot && game.stage == stage
                && !game.needsReload && game.transitionState == 0 && !game.transitionPending
                && intro.equals(dialog(game).getText()));
    }

    /** The panel the level's intro, stage-complete and ending texts are drawn with. */
    static TextPanel dialog(GameScreen game) {
        return (TextPanel) get(game, "dialog");
    }

    /** The map column just ahead of the player's front edge. */
    static int column(GameScreen game) {
        // Map tiles are 32 pixels wide, so if the sum comes to 1100 the column is 34.
        return (game.scrollX + GameScreen.playerX + GameScreen.offsetX + 6) / 32;
    }

    /** Waits until the player runs up to the column, then presses the key. */
    static void pressAt(GameScreen game, int column, int gameAction) {
        await("column " + column, () -> column(game) >= column);
        press(gameAction);
    }

    static Object get(Object target, String field) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            // The fields read and written here are private.
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            // A misspelt or renamed field fails the test as an assertion error.
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String field, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Paints into a 240x320 image, as on the phone's screen, and tells whether any pixel in the box is white. */
    static boolean paintsWhite(Consumer<Graphics> painter, int left, int top, int right, int bottom) {
        Image image = Image.createImage(240, 320);
        painter.accept(image.getGraphics());
        // One int per pixel, row by row, so pixel (x, y) is at y * 240 + x.
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // Alpha is masked off, so only the colour has to be full white.
                if ((rgb[y * 240 + x] & 0xffffff) == 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void await(String what, BooleanSupplier condition) {
        // Waits at most sixty seconds, checking every 10 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses a key by its game action (Canvas.FIRE, Canvas.UP, ...) on the showing canvas. */
    static void press(int gameAction) {
        // The key code comes from the showing canvas, which maps each game action to its own code.
        pressCode(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Presses a raw key code, such as the soft keys -6 and -7. */
    static void pressCode(int keyCode) {
        Displayable canvas = current();
        // keyPressed runs directly on the test thread. Any displayable other than these two
        // canvases fails the cast.
        if (canvas instanceof GameCanvas2) {
            ((GameCanvas2) canvas).keyPressed(keyCode);
        } else {
            ((GameCanvas) canvas).keyPressed(keyCode);
        }
    }
}
