/*
 * Steps through the frames of one FrameSet sequence and draws the current frame. update moves
 * frameIndex on wall-clock time and counts finished loops, which callers read through getLoopCount
 * to time their own actions.
 */
import javax.microedition.lcdui.Graphics;

public class Animation {

	public FrameSet sprites;
	public int animationId;
	public int frameIndex;
	public long startTime;
	public int loopCount;
  	private long lastTickTime;
	public static int defaultSpeed = 20,
	companionHeight ; 

	public Animation(FrameSet sprites, int id, int frameIndex) {
		this.sprites = sprites;
		this.setAnimation(id, true);
		this.frameIndex = frameIndex;
	}

	public final void setFrameIndex(int frameIndex) {
		this.frameIndex = frameIndex;
	}

	public final void setAnimation(int id, boolean resetTime) {
		// Calling again with the same id keeps the frame and loop count unless resetTime is true.
		if (this.animationId != id || resetTime) {
			this.animationId = id;
			this.frameIndex = 0;
			this.loopCount = 0;
			this.startTime = System.currentTimeMillis();
		}
	}

	public final int getAnimationId() {
		return this.animationId;
	}

	public final void draw(Graphics g, int x, int y) {
		this.sprites.drawFrame(g,
		this.animationId, this.frameIndex, x, y);
	}

	public final void update(long deltaTime) {

		// Single-frame sequences, and those whose trigger is not positive, never advance.
		if (this.sprites.getFrameCount(this.animationId) > 1
		 && this.sprites.getTrigger(this.animationId) > 0) {
			// Advances at most one frame per call, and only after more than 70 ms; lastTickTime
			// starts at 0, so the first eligible call advances at once.
			if (System.currentTimeMillis() - lastTickTime > 70) {
				this.frameIndex++;
				lastTickTime = System.currentTimeMillis();

				// With 3 frames, index 2 becomes 3, wraps to 0, and loopCount rises by one.
				if (this.frameIndex >= this.sprites
				 .getFrameCount(this.animationId)) {
					this.frameIndex = 0;
					this.loopCount++;
				}
			}
		}
	}

	public void reset() {
		this.loopCount = 0;
		this.frameIndex = 0;

	}

	public final int getLoopCount() {
		return this.loopCount;
	}
}
