/*
 * Loads brace-delimited strings from a resource named after the current language and serves them
 * by position. It also lists language names from the /languages resource, which uses the same
 * format. getString loads on first use and setLanguage reloads at once, so an index means the
 * entry's order in the file. Both readers buffer the whole stream, decode it, and keep the text
 * between each '{' and the next '}'.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class LocalizedStrings {
	private static Vector strings;
	private static String[] languagesArray;
	private static String language = "english";

	public static String getString(int index) {
		if (strings == null) {
			loadStrings();
		}
		return (String)strings.elementAt(index);
	}

	// Each entry is the text between braces; '#' toggles sections that are skipped.
	private static void loadStrings() {
		InputStream is = LocalizedStrings.class.getResourceAsStream("/" + language);

		// Returns with strings untouched, which on a first load leaves it null.
		if (is == null)
			return;

		byte[] block = new byte[256];
		int read;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try {
			while ((read = is.read(block)) > 0)
				bytes.write(block, 0, read);
		} catch (IOException e) {

			e.printStackTrace();
		}
		// Decoded once, so a character split between two blocks stays whole.
		String text = new String(bytes.toByteArray());
		try {
			is.close();
		} catch (IOException e) {
		}

		boolean between = false;
		boolean inComment = false;
		// A new Vector replaces the old one, so indices restart at 0 for the new language.
		strings = new Vector();
		int index = 0;

		for (int i = 0; i < text.length(); i++) {

			// A '#' toggles comment mode even inside braces. For example, '{a#x}#b}' yields
			// 'a#x}#b', because the first '}' falls in the skipped part.
			if (text.charAt(i) == '#')
				inComment = !inComment;

			if (!inComment) {
				if (text.charAt(i) == '{') {
					// A second '{' before the closing brace is kept as text.
					if (!between) {
						between = true;
						index = i;
					}
				}

				if (text.charAt(i) == '}') {
					if (between) {
						between = false;
						strings.addElement(text.substring(index + 1, i));
					}
				}

			}
		}
	}

	public static void setLanguage(String newLanguage) {
		language = newLanguage;
		loadStrings();
	}

	public static String[] getLanguages() {
		// The result is cached, so the file is read once per run.
		if (languagesArray != null)
			return languagesArray;
		InputStream is = LocalizedStrings.class.getResourceAsStream("/languages");

		byte[] block = new byte[256];
		int read;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			while ((read = is.read(block)) > 0)
				bytes.write(block, 0, read);
		} catch (IOException e) {

			e.printStackTrace();
		}
		// Decoded once, so a character split between two blocks stays whole.
		String text = new String(bytes.toByteArray());
		try {
			is.close();
		} catch (IOException e) {
		}

		boolean between = false;
		languagesArray = new String[0];
		int index = 0;

		for (int i = 0; i < text.length(); i++) {

			if (text.charAt(i) == '{') {
				if (!between) {
					between = true;
					index = i;

				}
			}
			if (text.charAt(i) == '}') {
				if (between) {
					between = false;
					// The array grows by one slot per name, copying all earlier names each time.
					String[] x = new String[languagesArray.length + 1];
					System.arraycopy(languagesArray, 0, x, 0, languagesArray.length);
					x[languagesArray.length] = text.substring(index + 1, i);

					languagesArray = x;

				}
			}

		}

		return languagesArray;

	}

}
