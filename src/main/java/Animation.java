import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
	boolean visible = true;
	int lastFrame = -1;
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
	final void draw(Graphics g, boolean useAlpha)
	{
		if(visible)
		{
			g.setClip(0,0,GameCore.screenWidth,GameCore.screenHeight);
				Image i = frames[frameNumber];
				if(useAlpha)
					RotatedImageCanvas.drawImage2(g, i, posX, posY, true, false, 0);
				else
					g.drawImage(i, posX, posY, 20);
		}
	}
	final void startMove(int startX, int startY, int endX, int endY, int steps)
	{
		// Positions are kept in hundredths so that small steps add up. For example, moving 0 to 10
		// in 3 steps gives stepX 333, then positions 3, 6 and 9, and the final step snaps to 10.
		int iCorrectX = (endX - startX) * 100;
		int iCorrectY = (endY - startY) * 100;
		// steps must not be 0.
		stepX = iCorrectX / steps;
		stepY = iCorrectY / steps;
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
		Animation target = this;
		if(this.stepTotal != 0)
		{
			if(target.stepCount >= target.stepTotal)
			{
				target.posX = target.targetX;
				target.posY = target.targetY;
				target.stepTotal = 0;
			}
			else
			{
				target.fixedX += target.stepX;
				target.fixedY += target.stepY;
				target.posX = target.fixedX / 100;
				target.posY = target.fixedY / 100;
				int nextStep = target.stepCount + 1;
				target.stepCount = nextStep;
			}
		}
		if(this.frameSequence != null)
		{
			target = this;
			// A frame advances only after more than frameDelay ms; otherwise the current frame
			// stays.
			if(System.currentTimeMillis() - this.lastFrameTime > target.frameDelay)
			{
				target.lastFrameTime = System.currentTimeMillis();
				if(target.sequenceIndex >= target.frameSequence.length)
				{
					if(target.loop)
					{
						// A looping sequence spends one tick on the wrap, so the last frame is
						// held an extra delay.
						target.sequenceIndex = 0;
						return;
					}
					// A non-looping sequence ends at -1 and keeps showing its last frame.
					target.sequenceIndex = -1;
				}
				else if(target.sequenceIndex >= 0)
				{
					target.frameNumber = target.frameSequence[target.sequenceIndex];
					target.sequenceIndex++;
				}
			}
		}
	}
}
