/*
 * Options page with three rows: music, vibration and language. UP and DOWN move between rows, LEFT
 * and RIGHT change them, and FIRE goes back to the main menu. Music changes also stop or restart
 * the menu tune through the MIDlet, and language changes reload LocalizedStrings at once and set
 * canvas.languageCode. paint draws every row centred with ON or OFF from the static flags, then
 * places the arrows beside the selected row by measuring that row's label.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionsScreen extends BaseScreen {

	/**
	 * selectedIndex plus labelBase must give the string index of the row that paint draws, 12 to
	 * 14, so the arrows fit that row's width.
	 */
	private int labelBase = 12;
	private int selectedIndex = 0;
	private int itemCount = 3;
	private GameCanvas canvas;

	/**
	 * Static so Main and returnToMenu can read and set them without this screen; the value outlives
	 * each new menu canvas.
	 */
	private static boolean musicEnabled = true;
	private static boolean vibrationEnabled = true;

	private String languageName = "english";
	/**
	 * Read when the screen is built. languageIndex starts at 0 whatever language is loaded, so the
	 * first step is taken from the first listed name.
	 */
	private String languageNames[] = LocalizedStrings.getLanguages();
	private int languageIndex = 0;

	public Image rightArrowImage = null;
	public Image leftArrowImage = null;

	public OptionsScreen(GameCanvas canvas) {
		this.canvas = canvas;

		try {
			leftArrowImage = Image.createImage("/arrowl.png");

			rightArrowImage = Image.createImage("/arrowr.png");
		} catch (Exception ex) {

		}

	}

	public void keyPressed(int key) {
		switch (key) {
			case GameCanvas.UP:
				selectedIndex = selectedIndex == 0
				 ? itemCount - 1
				 : selectedIndex - 1;
				break;

			case GameCanvas.DOWN:
				selectedIndex = (selectedIndex + 1) % itemCount;
				break;

			// LEFT and RIGHT both toggle music and vibration; they differ only on the language
			// row, where LEFT steps back and RIGHT steps forward.
			case GameCanvas.LEFT:
				if (selectedIndex == 0) {
					setMusicEnabled(!getMusicEnabled());
					if(!getMusicEnabled()){
						canvas.midlet.stopMidi();
						
					}else{
						canvas.midlet.playMidi("/intrro.mid");
					}
				} else if (selectedIndex == 1) {
					setVibrationEnabled(!getVibrationEnabled());
				} else {
					// Going back from index 0 wraps to the last entry; with three names, 0 goes to
					// 2.
					languageIndex = languageIndex == 0
					 ? languageNames.length - 1
					 : languageIndex - 1;
					// Strings reload before the repaint below, so the next frame shows the new
					// language.
					setLanguage(languageNames[languageIndex]);
					languageName = languageNames[languageIndex];
					// Main copies languageCode on to the game screen, so
					// "english" maps to 1 and any other to 0.
					if (languageName.equals("english")) {
						canvas.languageCode = 1;
					} else {
						canvas.languageCode = 0;
					}
				}
				break;

			case GameCanvas.RIGHT:
				if (selectedIndex == 0) {
					setMusicEnabled(!getMusicEnabled());
					if(!getMusicEnabled()){
						canvas.midlet.stopMidi();
						
					}else{
						canvas.midlet.playMidi("/intrro.mid");
					}
				} else if (selectedIndex == 1) {
					setVibrationEnabled(!getVibrationEnabled());
				} else {
					// Going forward wraps through the modulo; with three names, index 2 goes to 0.
					languageIndex = (languageIndex + 1)
					 % languageNames.length;
					setLanguage(languageNames[languageIndex]);
					languageName = languageNames[languageIndex];
					if (languageName.equals("english")) {
						canvas.languageCode = 1;
					} else {
						canvas.languageCode = 0;
					}
				}

				break;

			case GameCanvas.FIRE:
				canvas.setScreen(canvas.getMainMenu());

		}
		// Runs for every key, including ones not handled above.
		canvas.repaint();
	}

	public static void setMusicEnabled(boolean enabled) {
		musicEnabled = enabled;
	}

	public static boolean getMusicEnabled() {
		return musicEnabled;
	}

	public static void setVibrationEnabled(boolean enabled) {
		vibrationEnabled = enabled;
	}

	public boolean getVibrationEnabled() {
		return vibrationEnabled;
	}

	public void setLanguage(String s) {
		LocalizedStrings.setLanguage(s);
	}

	public void paint(Graphics g) {
		try {

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight); 

			g.setColor(106, 26, 2);
			g.fillRect(0, 0, GameCanvas.screenWidth,  GameCanvas.screenHeight / 2); 

			g.setColor(20, 6, 12);
			g.fillRect(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth,  GameCanvas.screenHeight / 2); 

			g.drawImage(canvas.menuImage, 0, 32,  Graphics.LEFT | Graphics.TOP);

			g.setColor(255, 255, 255);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.drawString(LocalizedStrings.getString(4),GameCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);

			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

			// buffer only measures the selected row for arrow placement; the rows themselves are
			// drawn from strings 12 to 14 below.
			String buffer = LocalizedStrings.getString(selectedIndex
			 + labelBase);
			int labelY = 34;
			if (selectedIndex == 0) {
				buffer += musicEnabled ? " ON" : " OFF";
			} else if (selectedIndex == 1) {
				buffer += vibrationEnabled ? " ON" : " OFF";
			}

			int labelWidth = g.getFont().stringWidth(buffer);
			// Half the height gap between arrow and font lifts each row so it centres on the
			// arrows. A 16 px arrow and a 12 px font give shift 2.
			int shift = Math.abs((rightArrowImage.getHeight() - g.getFont()
			 .getHeight()) / 2);

			// Rows are 20 px apart starting at labelY 34, so the three sit at 34, 54 and 74, each
			// less shift.
			int gap = 0;
			g.drawString(LocalizedStrings.getString(12)
			 + (musicEnabled ? " ON" : " OFF"), GameCanvas.screenWidth / 2, labelY-shift+gap,
			 Graphics.TOP | Graphics.HCENTER);
			gap += 20;
			g.drawString(LocalizedStrings.getString(13)
			 + (vibrationEnabled ? " ON" : " OFF"), GameCanvas.screenWidth / 2, labelY-shift+gap,
			 Graphics.TOP | Graphics.HCENTER);
			gap += 20;
			g.drawString(LocalizedStrings.getString(14), GameCanvas.screenWidth / 2, labelY-shift+gap,
			 Graphics.TOP | Graphics.HCENTER);

			// The arrows use the unshifted row position, 34 + 20 × selectedIndex, and sit 5 px
			// outside the measured label.
			g.drawImage(leftArrowImage, (GameCanvas.screenWidth - labelWidth) / 2
			  - 5, labelY + (selectedIndex * 20), Graphics.RIGHT
			 | Graphics.TOP);
			g.drawImage(rightArrowImage, (GameCanvas.screenWidth + labelWidth) / 2
			  + 5, labelY + (selectedIndex * 20), Graphics.LEFT
			 | Graphics.TOP);
			g.drawString(LocalizedStrings.getString(17), GameCanvas.screenWidth / 2,  GameCanvas.screenHeight, Graphics.HCENTER
			 | Graphics.BOTTOM);

		} catch (Exception ex) {}
	}

}
