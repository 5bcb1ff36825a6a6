/*
 * Stores animation sequences as image arrays, each with a trigger type, and draws single frames by
 * sequence and frame index. Adding a sequence past the initial capacity grows every parallel array
 * by one slot. The static helpers add alpha to ARGB pixel arrays in place.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSet
{
    public int count;
    private Image[][] frames;
    private int[] triggers;
    private int[] frameWidths;
    private int[] frameHeights;

    public FrameSet(int anime_count)
    {
        this.triggers = new int[anime_count];
        this.frameWidths = new int[anime_count];
        this.frameHeights = new int[anime_count];
        this.frames = new Image[anime_count][];
    }

    /**
     * _frames must hold at least one image, since its first image supplies the stored width and
     * height. count is read before it is incremented, so last is the new sequence's index.
     */
    public final void addSequence(Image[] _frames, int _trigger_type)
    {
    	
        final int last = this.count++;
        if (last >= this.frames.length)
        {
            this.triggers = growIntArray(this.triggers, 1);
            this.frameWidths = growIntArray(this.frameWidths, 1);
            this.frameHeights = growIntArray(this.frameHeights, 1);
            this.frames = growFrames(this.frames, 1);
        }
        this.triggers[last] = _trigger_type;
        this.frameWidths[last] = _frames[0].getWidth();
        this.frameHeights[last] = _frames[0].getHeight();
        this.frames[last] = _frames;

    }

    public final int getFrameCount(int anime_id)
    {
        return this.frames[anime_id].length;
    }

    public final int getTrigger(int anime_id)
    {
        return this.triggers[anime_id];
    }

    public final void drawFrame(Graphics g, int anime_id,
                                int current_frame, int x, int y)
    {
    	
        // Null frame slots are skipped rather than drawn.
        if (this.frames[anime_id][current_frame] != null)
        {
            g.drawImage(this.frames[anime_id][current_frame],
                        x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static final int[] growIntArray(int[] in, int increment)
    {
    	// The added slots keep the default zero; growFrames likewise leaves its new slots null.
    	final int[] out = new int[in.length + increment];
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }

    public final Image[][] growFrames(Image[][] in, int increment)
    {
    	final Image[][] out = new Image[in.length + increment][];
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }
    
	/**
	 * Adds pAlpha, shifted into the top byte, to each pixel. The exclude match wins over the
	 * replace match and adds nothing; a replace match adds 255; other pixels add aAlpha, or
	 * nothing when aAlpha is 0 or less. Calls build on the alpha already present, e.g. aAlpha 25
	 * turns 0x00123456 into 0x19123456.
	 */
	public static void tint(int[] aRgb, int aAlpha, int aExcludeColour,
			int aReplaceColour)
	{
		final int len = aRgb.length;
		for (int i = 0; i < len; i++)
		{
			// Get the original pixel value
			final int pRgb = aRgb[i];
			int pAlpha = 0; // default ignores alpha channel

			if (aExcludeColour == pRgb)
				pAlpha = 0;
			// Pixel matches specific colour for exclusion
			else if (aReplaceColour == pRgb)
			// Pixel matches specific colour to set to specific alpha level
				pAlpha = 255;
			else if (aAlpha > 0)
				pAlpha = aAlpha; // Set to fixed specific alpha value

			aRgb[i] = pRgb + (pAlpha << 24);

		}

	}
	
	/**
	 * alphaPercent is passed unscaled as the alpha amount, with -1 as both special colours.
	 */
	public static void fadeIn(int[] pixels, int alphaPercent)
	{
		tint(pixels, alphaPercent, -1, -1);
	}
}
