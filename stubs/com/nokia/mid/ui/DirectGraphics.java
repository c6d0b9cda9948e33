package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone vendor's extended graphics, which no registry serves. Manipulations are
 * rotations counter-clockwise in degrees (90, 180, 270; 360 or 0 is none), plus FLIP_HORIZONTAL.
 * Pixels are in format 4444: 4 bits each of alpha, red, green and blue.
 */
public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 8192;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);

	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);
}
