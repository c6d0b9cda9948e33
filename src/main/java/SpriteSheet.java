/*
 * Holds a sprite sheet's frame table and draws single frames from it. load reads a frame count, a
 * width and per-frame rectangles from a stream. drawFrame clips to one frame's destination and
 * draws the whole sheet shifted so only that frame shows.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	private int width = 0;
	private Image normalImage = null;
	private Image alternateImage = null;
	private Image thirdImage = null;
	private int frameCount = 0;
	private short[] offsetX = null;
	private short[] offsetY = null;
	public short[] widths = null;
	private short[] heights = null;
	private short[] imageType = null;
	private short[] originX = null;
	private short[] originY = null;
	/**
	 * Enables the mirrored x position in drawFrame.
	 */
	private boolean flipX = true;
	/**
	 * Resets the clip to the full screen after drawFrame.
	 */
	private boolean showBounds = true;

	/**
	 * slot is not read, so this always replaces normalImage.
	 */
	public final void setImage(int slot, Image image) {
		normalImage = image;
	}

	/**
	 * index is not read; this scans every frame of type 0, so load must run first.
	 */
	public final int getMaxHeight(int index) {
		short maxHeight = 0;
		for ( int i = 0; i < this.imageType.length; i++ ) {
			if ( imageType[i] == 0 && this.heights[i] > maxHeight )
				maxHeight = this.heights[i];
		}
		return maxHeight;
	}
	public final void setShowBounds(boolean showBounds) {
		this.showBounds = showBounds;
	}
	public final void load(DataInputStream stream) {
		try {
			this.frameCount = stream.readInt();
			this.width = stream.readInt();
			// A third header int is read and discarded to keep the stream aligned.
			stream.readInt();
			this.offsetX = new short[this.frameCount];
			this.offsetY = new short[this.frameCount];
			this.widths = new short[this.frameCount];
			this.heights = new short[this.frameCount];
			this.imageType = new short[this.frameCount];
			this.originX = new short[this.frameCount];
			this.originY = new short[this.frameCount];

			// Each frame is seven ints narrowed to short. A read error leaves the later entries at
			// 0, because the exception is swallowed.
			for(int i = 0; i < this.frameCount; ++i) {
				this.offsetX[i] = (short)stream.readInt();
				this.offsetY[i] = (short)stream.readInt();
				this.widths[i] = (short)stream.readInt();
				this.heights[i] = (short)stream.readInt();
				this.imageType[i] = (short)stream.readInt();
				this.originX[i] = (short)stream.readInt();
				this.originY[i] = (short)stream.readInt();
			}
		} catch (Throwable ex) {
		}
	}

	public final void drawFrame(javax.microedition.lcdui.Graphics g, int frame, int x, int y, boolean flipped) {
		short tempX = originX[frame];
		short tempY = originY[frame];
		short tempWidth = this.widths[frame];
		short tempHeight = this.heights[frame];
		int flipx = 0;
		// flipx is 0, so with flipX set the frame lands at x + offsetX; the flipped argument is
		// not read.
		int tempDestX = this.flipX?(flipx != 0?x + this.width - this.offsetX[frame] - this.widths[frame]:x + this.offsetX[frame]):x;
		int tempDestY = y + this.offsetY[frame];
		Image img;
		switch ( this.imageType[frame] ) {
			case 0:
				img = normalImage;
				break;
			case 1:
				img = this.alternateImage;
				break;
			default:
				img = this.thirdImage;
				break;
		}

		GameCore.setClip(g, tempDestX, tempDestY, tempWidth, tempHeight);
		// Example: origin (32, 0), offset (2, 3), x 10 and y 20 put the frame at (12, 23), with
		// the sheet drawn at (-20, 23).
		g.drawImage(img, tempDestX - tempX, tempDestY - tempY, Graphics.TOP | Graphics.LEFT);
		if ( showBounds ) {
			GameCore.setClip(g, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
		}
	}
}
