/*
 * Builds a two-sequence sprite for one of four enemy types from numbered images and runs its
 * per-frame behaviour. loadSprites fills a FrameSet, wraps it in sprite and calls animate, which
 * moves to sequence 1 unless the shared frameTick marks a hit. For type 0, draw also slides a shot
 * image left on a countdown and restarts it through startShot once the sprite has looped.
 * animateDefeat plays sequence 0 and reports damage until that sequence finishes a loop.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy {
	public Animation sprite;
	public int x = 0, y = 0,
	drawX = x, drawY = y,
	moveOffset = 0,
	flashTicks = 0;

	public static byte frameTick = 0;
	public byte type = 0,
		shotTimer = 15,
		state = 0;

	public int pauseTicks = 0;

	public Image shotImage = null;

	public Enemy(int type, int number) {
		this.loadSprites(type, number);

	}

	/**
	 * Sequence 0 is the hit set and sequence 1 the hurt set; animateDefeat and animate depend on
	 * this order. Types 0 to 2 swallow a missing image, so a sequence may be missing.
	 */
	public void loadSprites(int Type, int n) {
		Image imgSheets[] = null;
		FrameSet s = new FrameSet(7);

		type = (byte)Type;

		// Type 3 has no inner catch, so a missing image there lands in this outer catch before
		// either of its sequences is added.
		try {
			 

			if (Type == 0) {
				try {

					// Every image of both sets loads before either set is added, so one missing
					// file leaves type 0 with no sequences.
					Image hurtSheet[] = {
						Image.createImage("/enemy21" + n + ".png"),
						Image.createImage("/enemy22" + n + ".png"),
						Image.createImage("/enemy23" + n + ".png")
					};
					imgSheets = new Image[] {
						Image.createImage("/enemy24"+ n + ".png"),
						Image.createImage( "/enemy25"+ n + ".png"),
						Image.createImage( "/enemy26"+ n + ".png"),
						Image.createImage( "/enemy273.png"),
					};
					s.addSequence(imgSheets, 16);
					imgSheets = null;
					s.addSequence(hurtSheet, 16);
					hurtSheet = null;
				} catch (Exception ex) {}
			}

			if (Type == 1) {
				try {

					imgSheets = new Image[] {
						Image.createImage("/enemy14" + n + ".png"),
						Image.createImage("/enemy15" + n + ".png"),
					};
					s.addSequence(imgSheets, 16);

					imgSheets = null;
					// This set loads after sequence 0 is added, so a missing file here leaves type
					// 1 with sequence 0 only.
					imgSheets = new Image[] {

						Image.createImage( "/enemy11"+ n + ".png"),
						Image.createImage( "/enemy12"+ n + ".png"),
						Image.createImage( "/enemy13"+ n + ".png")
					};
					s.addSequence(imgSheets, 16);
					imgSheets = null;
				} catch (Exception ex) {}
			}

			if (Type == 2) {
				try {
					 
					Image hurtSheet[] = {
						Image.createImage("/enemy31" + n + ".png"),
						Image.createImage("/enemy32" + n + ".png"),
						Image.createImage("/enemy33" + n + ".png")
					};
					imgSheets = new Image[] {
						Image.createImage("/enemy34"+ n + ".png"),
						Image.createImage("/enemy35"+ n + ".png"),
						Image.createImage("/enemy37"+ n + ".png"),
					};
					s.addSequence(imgSheets, 16);

					imgSheets = null;
					s.addSequence(hurtSheet, 16);

					imgSheets = null;
					hurtSheet = null;

				} catch (Exception ex) {}
			}

			if (Type == 3) {
				 

				Image hurtSheet[] = {
					Image.createImage("/enemy41" + n+ ".png"),
					Image.createImage("/enemy42" + n+ ".png"),
					Image.createImage("/enemy43" + n + ".png")
				};
				imgSheets = new Image[] {
					Image.createImage("/enemy44" + n + ".png"),
					Image.createImage("/enemy45" + n + ".png"),
					Image.createImage("/enemy47" + n + ".png"),
					Image.createImage("/enemy48" + n + ".png")

				};
				s.addSequence(imgSheets, 16);
				s.addSequence(hurtSheet, 16);
				imgSheets = null;
				hurtSheet = null;
			}

		} catch (Exception ex) {

		}

		sprite = new Animation(s, 0, 0);

		imgSheets = null;
		animate();

		System.gc();

	}

	public void draw(Graphics g) {
		try {
			sprite.draw(g, x, y);

			// For type 0, shotTimer counts frames while the shot image slides left 4 px per
			// frame; at 0 it may restart via startShot.
			if (type == 0) { 
				drawY = y + 8;
				if (shotTimer > 0) {
					// The offset falls 4 px per frame from 0. With x = 40, drawX reaches -24 after
					// 16 frames; the image is then hidden and the sprite is reset.
					moveOffset = moveOffset - 4;
					drawX = x + moveOffset;
					if (drawX > -24) {
						if (shotImage != null) {
							g.drawImage(shotImage, drawX, drawY,  Graphics.TOP | Graphics.LEFT);
						}
						;
					} else {
						// reset zeroes loopCount, so startShot waits until the sprite loops again.
						sprite.reset();
					}

					shotTimer--;
				} else if (shotTimer == 0) {
					// The sprite advances here only while no shot runs, because animate never
					// advances type 0.
					updateAnimation(100);
					startShot();

					// The shot image loads on the first shot that starts and is kept after that.
					if (shotTimer > 0 && shotImage == null) {
						shotImage = Image.createImage("/st.png");
					}

				}
			}
		} catch (Exception ex) {}
	}

	public void updateAnimation(long ms) {

		sprite.update(ms);
	}

	/**
	 * frameTick is static, so one hit marks every enemy. Returns dmg until the hit animation has
	 * looped once, then 0 and parks the frame past the end.
	 */
	public  byte animateDefeat(byte dmg) {
		frameTick = 99;
		// Passing false keeps progress over repeated calls, so loopCount builds up across frames
		// instead of resetting on each call.
		sprite.setAnimation(0, false);
		updateAnimation(10);
		if ( sprite.getLoopCount() > 0) {
			frameTick = 0;
			sprite.setFrameIndex( sprite.sprites.getFrameCount(0));
			return frameTick;
		}
		return dmg;
	}

	public void animate() {
		// Type 99, or a hit marked in frameTick, keeps the current sequence.
		if (!(type == 99) && !(frameTick == 99)) { 
			sprite.setAnimation(1, false);
		}
		if (type != 0 && !(frameTick == 99)) { 
			updateAnimation(10);
		}
	}

	public void startShot() {
		drawY = y;
		// A started shot lasts 50 frames at 4 px each, so it can travel up to 200 px left of x
		// before the countdown ends.
		if (shotTimer == 0 &&  sprite.getLoopCount() > 0) {
			shotTimer = 50;
			sprite.setFrameIndex(2);
			moveOffset = 0;
		}
	}
}
