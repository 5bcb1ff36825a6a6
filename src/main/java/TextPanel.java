/*
 * Scrollable text page. setText wraps the text into lines narrower than wrapWidth, and paint draws
 * a title and the visible slice of those lines. When the lines overflow, paint also draws a scroll
 * bar of two arrows and a thumb. wrapWidth, panelHeight and downArrowY are set only in loadImages,
 * after all three images load. UP and DOWN move scrollOffset one line within bounds, and FIRE
 * returns to the main menu.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPanel extends BaseScreen {

	public GameCanvas canvas;

	public int wrapWidth;
	public int panelHeight;
	public String title = "";
	public String text = "";
	public String[] lines;
	public int textX = 8,
	textY = 15,
	lineGap = 11,
	maxLines = 4,
	scrollOffset = 0;
	public boolean scrollEnabled = true;
	public int colorR = 0xFF0000;
	public int colorG = 0xFF;
	public int colorB = 0xFF;
	public int colorA = 0xFF;
	public int textColor = 0xFFFFFF;
	public Font font;

	public Image arrowUpImage = null;
	public Image arrowDownImage = null;
	public Image scrollThumbImage = null;

	public int downArrowY;

	public TextPanel() {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
		 Font.SIZE_SMALL);
		loadImages();

	}

	public TextPanel(GameCanvas canvas) {
		this.canvas = canvas;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
		 Font.SIZE_SMALL);
		loadImages();
	}

	public void loadImages() {
		try {
			arrowUpImage = Image.createImage("/arrowu.png");
			arrowDownImage = Image.createImage("/arrowd.png");
			scrollThumbImage = Image.createImage("/scroll.png");
			// The panel is 28 px shorter than the screen; a 208 px screen gives panelHeight 180
			// and downArrowY 202.
			panelHeight = GameCanvas.screenHeight - 28;
			// The thumb's width is reserved at the right so text does not run under the scroll
			// bar.
			wrapWidth = GameCanvas.screenWidth - scrollThumbImage.getWidth();
			downArrowY = panelHeight + 22;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void setTitle(String t) {
		title = t;
	}

	public void setText(String t) {
		text = t;
		// The offset resets so it cannot point past the end of the new, possibly shorter, text.
		scrollOffset = 0;
		wrapText();
	}

	public String getText() {
		return text;
	}

	public void keyPressed(int key) {
		// A panel built without a canvas ignores keys.
		if (canvas != null) {
			switch (key) {

				case GameCanvas.UP:
					scroll(-1);
					break;

				case GameCanvas.DOWN:
					scroll(1);
					break;

				case GameCanvas.FIRE:
					canvas.setScreen(canvas.getMainMenu());
					break;
			}
			canvas.repaint();
		}

	}

	public void setScrollEnabled(boolean b) {
		scrollEnabled = b;
	}

	public boolean getScrollEnabled() {
		return scrollEnabled;
	}

	/**
	 * Returns 1 at the bottom limit, -1 at the top limit, and 0 otherwise, including for amount 0.
	 * With 10 lines and 6 visible, offsets run from 0 to 4; with fewer lines than fit, down is
	 * always refused.
	 */
	public int scroll(int amount) {

		if (amount > 0) {
			if (scrollOffset >= lines.length - getVisibleLines()) {
				return 1;
			}
			scrollOffset++;
		} else if (amount < 0) {
			if (scrollOffset <= 0) {
				return -1;
			}
			scrollOffset--;
		}
		return 0;
	}

	public void wrapText() {
		// Each newline-separated piece ends with its own addLine call, so it always starts a new
		// line, however short.
		TextTokenizer lineTok = new TextTokenizer(text, "\n");
		lines = new String[0];
		TextTokenizer toks;

		while (lineTok.hasMoreTokens()) {
			String currLine = lineTok.nextToken();
			toks = new TextTokenizer(currLine, " ", true);
			String line = "";
			while (toks.hasMoreTokens()) {
				String token;
				// A token that would bring the line to wrapWidth or beyond closes the current
				// line, and the token then opens the next one.
				if (font.stringWidth(line + (token = toks.nextToken()))
				 >= wrapWidth) {
					if (line.equals("")) {
						// a single word wider than the panel is split where it still fits
						String prefix = "";
						// Tries ever shorter prefixes; a remainder still too wide is split again, and
						// the rest is carried on as the start of the next line.
						int i = token.length() - 1;
						for (; i >= 0; i--) {
							prefix = token.substring(0, i);
							if (font.stringWidth(prefix) < wrapWidth) {
								addLine(prefix.trim());
								token = token.substring(i);

								if (i == 0 || font.stringWidth(token) < wrapWidth)
									break;
								i = token.length();
							}
						}
					} else {
						addLine(line.trim());
					}
					line = "";
				}
				// After a word is split, token holds the remainder that fits, which begins the new
				// line.
				line += token;
			}
			addLine(line.trim());
		}
	}

	public void addLine(String line) {
		String[] grown = new String[lines.length + 1];
		System.arraycopy(lines, 0, grown, 0, lines.length);
		grown[lines.length] = line;
		lines = grown;
	}

	public void drawLines(Graphics g) {
		if (lines == null){return;};

		Font orig = g.getFont();
        
		g.setColor(textColor);
		g.setFont(font);

		// Line spacing is the font height, not the lineGap field.
		int lineGap = font.getHeight();
		int nlines = getVisibleLines();
		int i = scrollOffset;
		for (; i < scrollOffset + nlines;
		i++) {
			// Skips slots past the last line when the text ends inside the view.
			if (i >= 0 && i < lines.length) {
				g.drawString(lines[i], textX, textY
				 + (i - scrollOffset) * lineGap,
				 Graphics.TOP | Graphics.LEFT);
			}
		}


		try {
			if (lines.length > nlines && getScrollEnabled()) {
	
				// draw is how far the thumb can travel: the panel height less both arrows, the
				// thumb and 2 px.
				int draw = panelHeight - 2 * arrowUpImage.getHeight()
				 - scrollThumbImage.getHeight() - 2;
				// denom is positive here because the lines exceed the visible count.
				int denom = lines.length - getVisibleLines();
				int offset = 20 + arrowUpImage.getHeight() + 1;
				// With panelHeight 180, 10 px arrows and an 8 px thumb, draw is 150 and offset is
				// 31. With 10 lines, 6 visible and scrollOffset 2, scrollY = 31 + 150 × 2 / 4 =
				// 106.
				int scrollY = (offset + draw * scrollOffset / denom);

				// Draw up arrow
				g.drawImage(arrowUpImage, GameCanvas.screenWidth - 2, 20, Graphics.TOP | Graphics.RIGHT);

				// Draw down arrow
				g.drawImage(arrowDownImage, GameCanvas.screenWidth - 2,
				 downArrowY, Graphics.BOTTOM | Graphics.RIGHT);

				// Draw scroll thumb
				g.drawImage(scrollThumbImage, GameCanvas.screenWidth - 2,
				 scrollY, Graphics.TOP | Graphics.RIGHT);

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		g.setFont(orig);
	}

	public int getVisibleLines() {
		// A 13 px font in a 180 px panel fits 13 lines; integer division drops the partial line.
		return panelHeight / font.getHeight();
	}

	public void paint(Graphics g) {
		try {	
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight); 
			g.setColor(106, 26, 2);
			g.fillRect(0, 0, GameCanvas.screenWidth,  GameCanvas.screenHeight / 2); 
			g.setColor(20, 6, 12);
			g.fillRect(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, GameCanvas.screenHeight / 2); 
			// Without a canvas, reading menuImage throws, and the catch skips the title and text.
			g.drawImage(canvas.menuImage, 0, 32,  Graphics.LEFT | Graphics.TOP);

			g.setColor(textColor);
			g.setFont(font);
			g.drawString(title,  GameCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);

			g.setFont(font);
			drawLines(g);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
