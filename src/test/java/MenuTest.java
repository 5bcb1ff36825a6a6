/*
 * Runs the splash, the title and each main-menu screen on a single MIDlet. The methods run in name
 * order, so j1 starts the MIDlet and j8 ends it, and each test between them first waits through
 * Phone.mainMenu. Open screens are read through reflection on the canvas's currentScreen field.
 * Drawing is checked by painting into an offscreen 240x320 image and looking for white pixels in a
 * box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start and the main menu with its screens, on one MIDlet, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * currentScreen holds either the main menu or the screen one of its items opened.
     */
    private static BaseScreen screen(GameCanvas canvas) {
        return (BaseScreen) Phone.get(canvas, "currentScreen");
    }

    @Test
    public void j1StartFadesTheSplashThenSlidesTheTitleInToTheMenu() {
        Main midlet = Phone.start();
        Phone.await("the splash", () -> Phone.current() instanceof SplashCanvas);
        SplashCanvas splash = (SplashCanvas) Phone.current();
        Phone.await("the title", () -> Phone.current() != splash);
        // fadeStep ending at -20 shows the fade turned round before the title took over.
        assertEquals("the fade turned at the top", -20, Phone.get(splash, "fadeStep"));
        assertTrue("and went down again", (Integer) Phone.get(splash, "fade") <= 0);

        GameCanvas title = (GameCanvas) Phone.current();
        assertSame(midlet.game, title);
        // The strip from y 300 to 320 is where the first menu item shows; while the art still
        // slides, nothing there may be white.
        assertFalse("no menu while the art slides", Phone.paintsWhite(title::paint, 0, 300, 240, 320));
        Phone.await("the title", () -> title.artX <= -160 && title.introX <= title.slideLimit && title.loadProgress >= 75);
        assertEquals(0, Phone.get(title.getMainMenu(), "selectedIndex"));
        assertTrue("the first item at the bottom", Phone.paintsWhite(title::paint, 0, 300, 240, 320));
    }

    @Test
    public void j2MenuCyclesItsSixItemsBothWaysAndFirePicks() {
        GameCanvas canvas = Phone.mainMenu();
        BaseScreen menu = canvas.getMainMenu();
        // Starting from index 0, UP and LEFT both wrap to 5 and DOWN and RIGHT both step on to 0
        // (0, then 5, 0, 5, 0), so the side keys move like the vertical ones.
        int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
        int[] expected = {5, 0, 5, 0};
        for (int i = 0; i < actions.length; i++) {
            Phone.press(actions[i]);
            assertEquals(expected[i], Phone.get(menu, "selectedIndex"));
        }
        // Six DOWN presses give 1, 2, 3, 4, 5 and then wrap to 0.
        for (int i = 1; i <= 6; i++) {
            Phone.press(Canvas.DOWN);
            assertEquals(i % 6, Phone.get(menu, "selectedIndex"));
        }
        // Item 3 opens help, titled with text 5; FIRE must bring back the same menu object, not a
        // new one.
        Phone.pick(3);
        assertEquals(LocalizedStrings.getString(5), ((TextPanel) screen(canvas)).title);
        Phone.press(Canvas.FIRE);
        assertSame(menu, screen(canvas));
    }

    @Test
    public void j5OptionsSwitchMusicVibrationAndLanguageAtOnce() {
        GameCanvas canvas = Phone.mainMenu();
        Main midlet = canvas.midlet;
        Phone.pick(2);
        OptionsScreen options = (OptionsScreen) screen(canvas);
        // The menu music is already playing, so the toggles below can show it being stopped and
        // restarted.
        assertNotNull("the menu music plays", midlet.player);

        // Row 0 is music: RIGHT switches it off and clears the player at once, and LEFT switches
        // it on and creates a player again.
        Phone.press(Canvas.RIGHT);
        assertFalse(OptionsScreen.getMusicEnabled());
        assertNull("music stopped", midlet.player);
        Phone.press(Canvas.LEFT);
        assertTrue(OptionsScreen.getMusicEnabled());
        assertNotNull("music started again", midlet.player);

        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.RIGHT);
        assertFalse(options.getVibrationEnabled());
        Phone.press(Canvas.LEFT);
        assertTrue(options.getVibrationEnabled());

        // Row 2 is language: the first RIGHT gives Spanish (code 0) and a second gives English
        // (code 1), and the strings change while Options is still showing.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.RIGHT);
        assertEquals("Opciones", LocalizedStrings.getString(4));
        assertEquals(0, canvas.languageCode);
        Phone.press(Canvas.RIGHT);
        assertEquals("Options", LocalizedStrings.getString(4));
        assertEquals(1, canvas.languageCode);

        Phone.press(Canvas.FIRE);
        assertSame(canvas.getMainMenu(), screen(canvas));
    }

    @Test
    public void j6HelpScrollsBetweenItsLimitsWithArrowsAndThumb() {
        GameCanvas canvas = Phone.mainMenu();
        Phone.pick(3);
        TextPanel help = (TextPanel) screen(canvas);
        assertEquals(LocalizedStrings.getString(5), help.title);
        // last is the largest scroll offset, the line count minus the lines the panel shows at
        // once.
        int last = help.lines.length - help.getVisibleLines();
        assertTrue("longer than the panel", last > 0);
        // The strip from x 224 to 240 holds the arrows and the thumb; it is painted only because
        // the text is longer than the panel.
        assertTrue("arrows and thumb", Phone.paintsWhite(help::paint, 224, 20, 240, 300));

        // UP at the top stays at 0; the last + 3 DOWN presses overshoot on purpose, so the offset
        // must stop at last.
        Phone.press(Canvas.UP);
        assertEquals(0, help.scrollOffset);
        Phone.press(Canvas.DOWN);
        assertEquals(1, help.scrollOffset);
        for (int i = 0; i < last + 3; i++) {
            Phone.press(Canvas.DOWN);
        }
        assertEquals(last, help.scrollOffset);

        Phone.press(Canvas.FIRE);
        assertSame(canvas.getMainMenu(), screen(canvas));
    }

    @Test
    public void j7AboutShowsItsTitledText() {
        GameCanvas canvas = Phone.mainMenu();
        Phone.pick(4);
        TextPanel about = (TextPanel) screen(canvas);
        assertEquals(LocalizedStrings.getString(6), about.title);
        // Text 16 fits within the panel, so DOWN leaves the offset at 0.
        assertEquals(LocalizedStrings.getString(16), about.getText());
        Phone.press(Canvas.DOWN);
        assertEquals("short text does not scroll", 0, about.scrollOffset);
        Phone.press(Canvas.FIRE);
        assertSame(canvas.getMainMenu(), screen(canvas));
    }

    @Test
    public void j8ExitEndsTheMidlet() {
        GameCanvas canvas = Phone.mainMenu();
        Main midlet = canvas.midlet;
        Phone.pick(5);
        // Item 5 is Exit. The emulator has no context for a MIDlet once it is destroyed, and by
        // then the player and the title thread must be stopped.
        Phone.await("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
        assertNull("music stopped", midlet.player);
        assertTrue("the title thread ends", (Boolean) Phone.get(canvas, "stopped"));
    }
}
