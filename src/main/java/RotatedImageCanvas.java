/*
 * Loads numbered block images and prepares rotated copies so blocks can be drawn at any angle.
 * loadNextBlock sets up the shared static tables on its first call, when loadIndex is -1, then
 * pre-rotates one ready block per call. drawRotated splits an angle into quarter turns, which the
 * device rotates, and finer steps, which come from the tables. requestFlags and readyFlags must be
 * set before loading.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RotatedImageCanvas extends FullCanvas
 {
	public static int loadIndex = -1;
	public static int loadedCount = 0;
	public static int readyCount = 0;
	/**
	 * Gives the number of fine steps per quarter turn, each 4608 scaled angle units. Step 0 is the
	 * unrotated image, so each block stores only angleSteps - 1 copies.
	 */
	private static int angleSteps = (int)(GameCore.scaleUp(360L)/4608/4);
	/**
	 * The step s copy of block b sits at b * (angleSteps - 1) + s - 1.
	 */
	private static short[][] rotatedPixels = null;
	private static byte[][] rotatedWidths = null;
	private static byte[][] rotatedHeights = null;
	static Image[] images = new Image[100];
	static boolean[] readyFlags = null;
	public static boolean[] requestFlags;
	public RotatedImageCanvas()
	{
		super();
	}
	public void paint(Graphics g)
	{
	}
	public static void clear()
	{
		rotatedWidths = null;
		rotatedHeights = null;
		rotatedPixels = null;
		for(int i = 0;i < images.length;i++)
			images[i] = null;
	}
	public static final void loadNextBlock()
	{
		if(loadIndex == -1)
		{
			clear();
			// Slots for all 100 block numbers are allocated, whether requested or not.
			rotatedPixels = new short[100*(angleSteps - 1)][];
			rotatedWidths = new byte[100][angleSteps];
			rotatedHeights = new byte[100][angleSteps];
			loadedCount = 0;
			readyCount = 0;
			for(int i = 0;i < 100;i++)
			{
				if(RotatedImageCanvas.requestFlags[i])
				{
					images[i] = GameCore.loadImage("/block"+i+".png");
					loadedCount += 1;
				}
			}
		}
		// Each call after setup rotates at most one block and then returns, so loading can be
		// spread over frames. Once loadIndex reaches 99, the last block, calls do nothing.
		while(RotatedImageCanvas.loadIndex < 99)
		{
			RotatedImageCanvas.loadIndex += 1;
			if(images[loadIndex] != null)
			{
				if(readyFlags[loadIndex])
				{
					// Column 0 keeps the unrotated size; rotatePixels fills column 1 and up.
					rotatedWidths[loadIndex][0] = (byte)images[loadIndex].getWidth();
					rotatedHeights[loadIndex][0] = (byte)images[loadIndex].getHeight();
					for(int i2 = 0;i2 < angleSteps - 1;i2++)
						rotatedPixels[loadIndex*(angleSteps - 1)+i2] = rotatePixels(images[loadIndex],
								(i2 + 1)*4608,100,loadIndex,i2);
					readyCount += 1;
					break;
				}
			}
		}
	}
	public static void drawRotated(Graphics g, int block, int angle, int x, int y)
	{
		// Takes the whole quarter turn, which the device's rotate transform handles; step is the
		// remainder within that quarter.
		int rightAngle = GameCore.scaleDown(angle) / 90 % 4 * 90;
		int step = (int)(angle % GameCore.scaleUp(90L)) / 4608;
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// Both branches draw centered on (x, y) and skip the block when it lies fully off screen.
		if(step > 0)
		{
			byte w = rotatedWidths[block][step];
			byte h = rotatedHeights[block][step];
			if(x - w / 2 < GameCore.screenWidth)
			{
				if(x + w / 2 > 0)
				{
					if(y - h / 2 < GameCore.screenHeight)
					{
						if(y + h / 2 > 0)
							dg.drawPixels(rotatedPixels[block * (angleSteps - 1) + step - 1], true, 0, w, x - w / 2, y - h / 2, w, h, 360 - rightAngle, 4444);
					}
				}
			}
		}
		else
		{
			int imageWidth = images[block].getWidth();
			int imageHeight = images[block].getHeight();
			if(x - imageWidth / 2 < GameCore.screenWidth)
			{
				if(x + imageWidth / 2 > 0)
				{
					if(y - imageHeight / 2 < GameCore.screenHeight)
					{
						if(y + imageHeight / 2 > 0)
							dg.drawImage(images[block], x - imageWidth / 2, y - imageHeight / 2, Graphics.TOP | Graphics.LEFT, 360 - rightAngle);
					}
				}
			}
		}
	}
	private static short[] rotatePixels(Image image, int angle, int scale, int block, int step)
	{
		short[] rotated = null;
		try
		{
			int cos = GameCore.cos(angle);
			int sin = GameCore.sin(angle);
			int width = image.getWidth();
			int height = image.getHeight();
			short[] source = new short[width * height];
			// The output is square, with side width * (cos + sin) / 256 taken from width only.
			// Example: width 20 with cos + sin of 362 gives 28.
			int rotatedWidth = (cos + sin) * (width * 100) / 25600;
			int rotatedHeight = rotatedWidth;
			rotated = new short[rotatedWidth * rotatedHeight];
			Image copy;
			(copy = DirectUtils.createImage(width,height,0)).getGraphics().drawImage(image,0,0,0);
			DirectGraphics dg;
			(dg = DirectUtils.getDirectGraphics(copy.getGraphics())).getPixels(source,0,width,0,0,width,height,4444);
			int halfWidth = rotatedWidth/2;
			int halfHeight = rotatedHeight/2;
			int columns = rotatedWidth;
			int rows = rotatedHeight;
			int centerX = width / 2 * 100 / 100;
			int centerY = height / 2 * 100 / 100;
			for(int row = 0;row < rows;row++)
			{
				// 8.8 fixed point source position of the first pixel in this row
				int fixedX = (0 - halfWidth) * cos + (row - halfHeight) * sin + (centerX << 8);
				int fixedY = (row - halfHeight) * cos - (0 - halfWidth) * sin + (centerY << 8);
				int sourceX = fixedX >> 8;
				int sourceY = fixedY >> 8;
				for(int column = 0;column < columns;column++)
				{
					int pixelX = sourceX * 100 / 100;
					int pixelY = sourceY * 100 / 100;
					// Target pixels whose source falls outside the image stay 0, which is fully
					// transparent in 4444.
					if(pixelX > -1)
					{
						if(pixelX < width)
						{
							if(pixelY > -1)
							{
								if(pixelY < height)
								{
									rotated[column + row * rotatedWidth] = source[pixelX + pixelY * width];
								}
							}
						}
					}
					// Moving one column right shifts the source point by (cos, -sin).
					fixedX += cos;
					fixedY -= sin;
					sourceX = fixedX >> 8;
					sourceY = fixedY >> 8;
				}
			}
			// Sizes are stored only after the loop finishes. On an exception they are not
			// recorded, and the partly filled or null array is still returned.
			rotatedWidths[block][step + 1] = (byte)rotatedWidth;
			rotatedHeights[block][step + 1] = (byte)rotatedHeight;
		}
		catch(Throwable ex)
		{
			System.out.println("exception in rotatePixels: " + ex);
		}
		return rotated;
	}
	public static void drawFlipped(Graphics g, Image image, int x, int y, boolean alpha, boolean mirror, int rotation)
	{
		// Always flips horizontally; the alpha, mirror and rotation arguments are not read.
		DirectUtils.getDirectGraphics(g).drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
	}
	static void drawLabels(Graphics g, String leftLabel, String rightLabel)
	{
		// Labels sit on the bottom line, 2 pixels from the left or right edge, and empty strings
		// are skipped.
		if(leftLabel.length() > 0)
			GameCore.drawText(g,leftLabel,2,GameCore.screenHeight - GameCore.lineHeight - 2);
		if(rightLabel.length() > 0)
			GameCore.drawText(g,rightLabel,GameCore.screenWidth - GameCore.textWidth(rightLabel) - 2,GameCore.screenHeight - GameCore.lineHeight - 2);
	}
}
