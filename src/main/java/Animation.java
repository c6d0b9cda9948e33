/*
 * Moves a sprite between two points over a fixed number of update calls and steps through a timed
 * frame list; startMove prepares the path, update advances both once per call, and draw paints
 * frames[frameNumber] at posX, posY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
	boolean visible = true;
	int type = -1;
	int frameDelay = 0;
	private long lastFrameTime = 0L;
	int posX = 0;
	int posY = 0;
	int stepX = 0;
	private int stepY = 0;
	private int fixedX = 0;
	private int fixedY = 0;
	private int stepCount = 0;
	int stepTotal = 0;
	private int targetX = 0;
	private int targetY = 0;
	int[] frameSequence;
	int sequenceIndex = 0;
	boolean loop = false;
	Image[] frames;
	int frameNumber = 0;
	public Animation () {
	}
	final void draw(Graphics g, boolean flipped)
	{
		if(visible)
		{
			g.setClip(0,0,GameCore.screenWidth,GameCore.screenHeight);
				Image i = frames[frameNumber];
				if(flipped)
					RotatedImageCanvas.drawFlipped(g, i, posX, posY, true, false, 0);
				else
					g.drawImage(i, posX, posY, Graphics.TOP | Graphics.LEFT);
		}
	}
	/**
	 * Position is tracked in hundredths, and steps must be nonzero. Example: 10 to 20 in 4 steps
	 * gives stepX 250, and update then yields x 12, 15, 17, 20.
	 */
	final void startMove(int startX, int startY, int endX, int endY, int steps)
	{
		int deltaX = (endX - startX) * 100;
		int deltaY = (endY - startY) * 100;
		stepX = deltaX / steps;
		stepY = deltaY / steps;
		fixedX = startX * 100;
		fixedY = startY * 100;
		stepCount = 0;
		stepTotal = steps;
		posX = startX;
		posY = startY;
		targetX = endX;
		targetY = endY;
	}
	final void update()
	{
		if(this.stepTotal != 0)
		{
			// Snapping to the target removes truncation error, and stepTotal 0 ends the move.
			if(this.stepCount >= this.stepTotal)
			{
				this.posX = this.targetX;
				this.posY = this.targetY;
				this.stepTotal = 0;
			}
			else
			{
				this.fixedX += this.stepX;
				this.fixedY += this.stepY;
				this.posX = this.fixedX / 100;
				this.posY = this.fixedY / 100;
				this.stepCount++;
			}
		}
		if(this.frameSequence != null)
		{
			// Frames advance only after more than frameDelay milliseconds have passed.
			if(System.currentTimeMillis() - this.lastFrameTime > this.frameDelay)
			{
				this.lastFrameTime = System.currentTimeMillis();
				if(this.sequenceIndex >= this.frameSequence.length)
				{
					if(this.loop)
					{
						// Looping restarts at 0 without changing the frame on this tick.
						this.sequenceIndex = 0;
						return;
					}
					// A non-looping sequence ends at -1 and keeps showing its last frame.
					this.sequenceIndex = -1;
				}
				else if(this.sequenceIndex >= 0)
				{
					this.frameNumber = this.frameSequence[this.sequenceIndex];
					this.sequenceIndex++;
				}
			}
		}
	}
}
