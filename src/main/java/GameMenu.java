/*
 * Main menu that shows one entry at a time between two arrows and maps keys to GameCanvas actions.
 * keyPressed cycles selectedIndex over six entries with wrap-around and, on FIRE, calls the action
 * for that entry. paint fetches the label from LocalizedStrings at selectedIndex plus labelBase.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu extends BaseScreen {

	private int labelBase = 2;
	private int selectedIndex = 0;
	private int itemCount = 6;
	private GameCanvas canvas;
	private Image leftArrowImage = null;
	private Image rightArrowImage = null;
	/**
	 * The label row sits 16 px above the bottom edge.
	 */
	private int arrowY = GameCanvas.screenHeight - 16,
	labelWidth,
	shift;

	private int tick = 0;

	public GameMenu(GameCanvas canvas) {
		this.canvas = canvas;
		try {
			leftArrowImage = Image.createImage("/arrowl.png");

			rightArrowImage = Image.createImage("/arrowr.png");
		} catch (Exception ex) {}
	}

	public void keyPressed(int key) {
		if (!canvas.leaving) {
			switch (key) {
				case GameCanvas.UP:
				case GameCanvas.LEFT:
					// Going back from 0 wraps to 5; going forward from 5 wraps to 0 through the
					// modulo.
					selectedIndex = selectedIndex == 0
					 ? itemCount - 1
					 : selectedIndex - 1;
					break;
				case GameCanvas.DOWN:
				case GameCanvas.RIGHT:
					selectedIndex = (selectedIndex + 1) % itemCount;
					break;
				case GameCanvas.FIRE:
					// Index order must match the strings at labelBase..labelBase+5 shown in
					// paint.
					switch (selectedIndex) {
						case 0:
							canvas.showSelection();
							break;
						case 1:
							canvas.continueGame();
							break;
						case 2:
							canvas.setScreen(canvas.getOptionsScreen());
							break;
						case 3:
							canvas.setScreen(canvas.getHelpScreen());
							break;
						case 4:
							canvas.setScreen(canvas.getAboutScreen());
							break;
						case 5:
							canvas.quit();
							break;
					}
					break;
			}
			// Repaints after every key, even one that changes nothing.
			canvas.repaint();
		} else {
			// Keys are ignored while the canvas is leaving.

		}
	}

	public void paint(Graphics g) {
		// A missing arrow image makes getHeight throw, and the catch then skips the label.
		try {
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL));
			 g.setColor(0xffffff);
			String name = LocalizedStrings.getString(selectedIndex + labelBase);
			labelWidth = g.getFont().stringWidth(name);
			shift = Math.abs((leftArrowImage.getHeight() - g.getFont().getHeight()) / 2);
			// The arrows sit 5 px outside the centred label. A 176 px screen and a 60 px label put
			// the left arrow's right edge at 53 and the right arrow's left edge at 123.
			g.drawImage(leftArrowImage, (GameCanvas.screenWidth - labelWidth) / 2
			  - 5, arrowY, Graphics.RIGHT | Graphics.TOP);
			g.drawImage(rightArrowImage, (GameCanvas.screenWidth + labelWidth) / 2
			  + 5, arrowY, Graphics.LEFT | Graphics.TOP);
			g.drawString(name, GameCanvas.screenWidth / 2 + 1, arrowY,
			 Graphics.TOP | Graphics.HCENTER);
		} catch (Exception ex) {
		}
	}
}
