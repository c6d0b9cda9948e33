package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone vendor's graphics helpers, which no registry serves, written on MIDP 2.0
 * (Graphics.drawRegion, Graphics.drawRGB, Image.getRGB).
 * MIDP cannot read pixels back through a Graphics, nor keep alpha in a mutable image, so getPixels
 * reads the newest image made by createImage, and pixels still holding its fill colour read as
 * that fill's ARGB value (transparent for a fill of 0).
 */
public final class DirectUtils
{
	private static Image lastImage;
	private static int lastFill;

	private DirectUtils() {}

	public static Image createImage(int width, int height, int argb)
	{
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(argb & 0xffffff);
		g.fillRect(0, 0, width, height);
		lastImage = image;
		lastFill = argb;
		return image;
	}

	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new Direct(g);
	}

	/** Turns a manipulation into the MIDP transform that draws the same thing. */
	static int transform(int manipulation)
	{
		boolean flip = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
		switch ((manipulation & ~DirectGraphics.FLIP_HORIZONTAL) % 360)
		{
			case 90: return flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
			case 180: return flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
			case 270: return flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
			default: return flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		}
	}

	private static final class Direct implements DirectGraphics
	{
		private final Graphics g;

		Direct(Graphics g)
		{
			this.g = g;
		}

		public void drawImage(Image image, int x, int y, int anchor, int manipulation)
		{
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
		{
			int[] argb = new int[width * height];
			for (int row = 0; row < height; row++)
				for (int column = 0; column < width; column++)
				{
					int p = pixels[offset + row * scanlength + column];
					argb[row * width + column] = (p & 0xf000) * 0x11000 | (p & 0xf00) * 0x1100 | (p & 0xf0) * 0x110 | (p & 0xf) * 0x11;
				}
			Image image = Image.createRGBImage(argb, width, height, transparency);
			g.drawRegion(image, 0, 0, width, height, transform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
		}

		public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
		{
			int[] argb = new int[width * height];
			lastImage.getRGB(argb, 0, width, x, y, width, height);
			for (int row = 0; row < height; row++)
				for (int column = 0; column < width; column++)
				{
					int p = argb[row * width + column];
					if ((p & 0xffffff) == (lastFill & 0xffffff))
						p = lastFill;
					pixels[offset + row * scanlength + column] = (short)(p >>> 16 & 0xf000 | p >>> 12 & 0xf00 | p >>> 8 & 0xf0 | p >>> 4 & 0xf);
				}
		}
	}
}
