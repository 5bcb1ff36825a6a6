/*
 * Checks three text helpers used by the menu: TextTokenizer splitting a string on delimiter
 * characters, TextPanel wrapping text into lines and clamping its scroll offset, and
 * LocalizedStrings returning strings by index for the chosen language. The class-level setup runs
 * once before any test, so every TextPanel built here already has a font to measure with.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu's texts rest on: TextTokenizer, TextPanel's wrapping and scrolling, LocalizedStrings. */
public class TextTest {

    @BeforeClass
    public static void phone() {
        Phone.start(); // fonts come from the phone
    }

    /**
     * Drains the tokenizer by calling nextToken until hasMoreTokens reports false, so the list
     * holds every token in order.
     */
    private static List<String> tokens(TextTokenizer tokenizer) {
        List<String> tokens = new ArrayList<>();
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        return tokens;
    }

    @Test
    public void tokenizerSkipsDelimitersOrReturnsEachAsAToken() {
        // Leading, doubled and trailing commas produce no empty tokens.
        assertEquals(Arrays.asList("a", "b", "c"), tokens(new TextTokenizer(",a,,b,c,", ",")));
        // With the third argument true, each delimiter character comes back as its own token, so
        // ",," gives two "," tokens and the space one " ".
        assertEquals(Arrays.asList("a", ",", ",", "b", " ", "c"), tokens(new TextTokenizer("a,,b c", ", ", true)));
        TextTokenizer onlyDelimiters = new TextTokenizer(",,", ",");
        assertFalse(onlyDelimiters.hasMoreTokens());
        try {
            onlyDelimiters.nextToken();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void panelWrapsAtItsWidthAndSplitsAWordWiderThanALine() {
        TextPanel panel = new TextPanel();
        String word = "w";
        // Grows the word until it is at least one and a half wrap widths wide, so it cannot fit on
        // any single line.
        while (panel.font.stringWidth(word) < panel.wrapWidth * 3 / 2) {
            word += "w";
        }
        panel.setText("first line\none two three four five six seven eight nine ten eleven twelve\n" + word + " end");

        assertEquals("first line", panel.lines[0]);
        StringBuilder rest = new StringBuilder();
        for (int i = 1; i < panel.lines.length; i++) {
            // Each wrapped line after the first must be strictly narrower than wrapWidth.
            assertTrue(panel.lines[i], panel.font.stringWidth(panel.lines[i]) < panel.wrapWidth);
            rest.append(panel.lines[i]).append('|');
        }
        assertTrue("the sentence wraps", panel.lines.length > 3);
        // Joining the lines back together restores the long word followed by " end", yet no single
        // line holds the whole word.
        assertTrue("the long word is split over two lines", rest.toString().replace("|", "").contains(word + " end"));
        assertFalse(rest.toString().contains(word));
    }

    @Test
    public void panelScrollsOneLineAtATimeAndStopsAtBothEnds() {
        TextPanel panel = new TextPanel();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("line ").append(i).append('\n');
        }
        panel.setText(text.toString());
        // The largest scroll offset: the number of lines minus the number of visible lines.
        int last = panel.lines.length - panel.getVisibleLines();
        assertTrue(last > 1);

        // Scrolling up at the top returns -1. A request of 5 moves just one line and returns 0.
        assertEquals(-1, panel.scroll(-1));
        assertEquals(0, panel.scroll(5));
        assertEquals(1, panel.scrollOffset);
        // Steps down until scroll stops returning 0; at the bottom it returns 1 and the offset
        // stays at last.
        while (panel.scroll(1) == 0) {
        }
        assertEquals(last, panel.scrollOffset);
        assertEquals(1, panel.scroll(1));
        assertEquals(last, panel.scrollOffset);

        panel.setText("short");
        assertEquals("new text starts at the top", 0, panel.scrollOffset);
    }

    @Test
    public void stringsSkipCommentSectionsAndFollowTheChosenLanguage() {
        assertArrayEquals(new String[] {"english", "spanish"}, LocalizedStrings.getLanguages());
        LocalizedStrings.setLanguage("english");
        assertEquals("New game", LocalizedStrings.getString(2));
        assertEquals("Retry", LocalizedStrings.getString(44));
        LocalizedStrings.setLanguage("spanish");
        assertEquals("Nuevo juego", LocalizedStrings.getString(2));
        assertEquals("Reintentar", LocalizedStrings.getString(44));
        LocalizedStrings.setLanguage("straddle"); // a two-byte letter across the first 256-byte block's end
        assertEquals("a".repeat(254) + "\u00f1", LocalizedStrings.getString(0));
        // Restores English so the language chosen here does not carry over into other tests.
        LocalizedStrings.setLanguage("english");
    }
}
