/*
 * Wraps an LCDUI Image, or a rectangular region of one, with a draw offset and a MIDP transform,
 * so it can be drawn flipped or rotated. Region sprites are cut from a parent by cell coordinates.
 * Transformed copies share the parent's image and region. alignTo computes the offset that
 * drawAnchored adds to every draw position, but only for unclipped sprites. The PNG constructor
 * can lighten the palette in memory before decoding, and rewrites the palette chunk's CRC so the
 * checksum matches the new bytes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	public Image image;
	/**
	 * True when only the srcX, srcY, width, height region is drawn. It forces drawRegion in
	 * drawAnchored and makes alignTo do nothing.
	 */
	private boolean clipped = false;
	private int srcX;
	private int srcY;
	public int width;
	public int height;
	/**
	 * Added to the x and y of every draw. Set by alignTo, copied by the transform constructor, and
	 * zero otherwise.
	 */
	private int offsetX;
	private int offsetY;
	public int transform = 0;

	/**
	 * Cuts cell (x, y) of a grid of spriteWidth by spriteHeight cells out of the parent's region.
	 * For x = 2 and width 16 the source starts 32 pixels right of the parent's srcX. Offsets start
	 * at zero.
	 */
	public Sprite(Sprite parentSprite, int x, int y, int spriteWidth, int spriteHeight)
	{
		this.image = parentSprite.image;
		this.width = spriteWidth;
		this.height = spriteHeight;
		this.srcX = x * spriteWidth + parentSprite.srcX;
		this.srcY = y * spriteHeight + parentSprite.srcY;
		this.clipped = true;
	}

	public Sprite(Sprite parentSprite, int transformIndex)
	{
		this.image = parentSprite.image;
		this.width = parentSprite.width;
		this.height = parentSprite.height;
		this.srcX = parentSprite.srcX;
		this.srcY = parentSprite.srcY;
		this.offsetX = parentSprite.offsetX;
		this.offsetY = parentSprite.offsetY;
		this.clipped = parentSprite.clipped;
		// Only the first tested bit that is set decides, so transformIndex 3 gives the horizontal
		// flip. A value of 0, or one with none of these bits, keeps transform 0.
		if((transformIndex & 1) != 0)
		{
			this.transform = 2; // horizontal flip
		}
		else if((transformIndex & 2) != 0)
		{
			this.transform = 1; // vertical flip
		}
		else if((transformIndex & 4) != 0)
		{
			this.transform = 6; // rotate 270
		}
		else if((transformIndex & 8) != 0)
		{
			this.transform = 3; // rotate 180
		}
		else if((transformIndex & 16) != 0)
		{
			this.transform = 5; // rotate 90
		}

	}

	/**
	 * Falls back to the JPEG of the same name when the PNG fails. A failure of the fallback
	 * propagates to the caller.
	 */
	public Sprite(String imageName) throws Exception
	{
		try
		{
			this.image = Image.createImage(GameBase.openStream(imageName + ".png"));
		}
		catch(Exception e)
		{
			this.image = Image.createImage(GameBase.openStream(imageName + ".jpg"));
		}
		this.width = (short) this.image.getWidth();
		this.height = (short) this.image.getHeight();
		this.clipped = false;
		GameBase.trimMemory();
	}

	/**
	 * With the horizontal flip, left and right requests swap; with the vertical flip, top and
	 * bottom swap. The anchor therefore refers to the drawn orientation.
	 */
	public final void alignTo(int referencePoint, int x, int y)
	{
		if(!this.clipped)
		{
			int hAlign = referencePoint & 13; // horizontal: left(4), right(8), center(1)
			int vAlign = referencePoint & 50; // vertical: top(16), bottom(32), center(2)
			if(this.transform == 2)
			{
				if((hAlign & 4) != 0)
				{
					hAlign = 8;
				}
				else if((hAlign & 8) != 0)
				{
					hAlign = 4;
				}
			}
			else if(this.transform == 1)
			{
				if((vAlign & 16) != 0)
				{
					vAlign = 32;
				}
				else if((vAlign & 32) != 0)
				{
					vAlign = 16;
				}
			}

			int alignment;
			// Left or top alignment leaves the existing offset as it is. The center case computes
			// (x - width) >> 1, so x = 0 and width 20 give -10.
			if(((alignment = hAlign | vAlign) & 8) != 0)
			{ // align right
				this.offsetX = x - this.width;
			}
			else if((alignment & 1) != 0)
			{ // align center
				this.offsetX = x - this.width >> 1;
			}

			if((alignment & 32) != 0)
			{ // align bottom
				this.offsetY = y - this.height;
			}
			else if((alignment & 2) != 0)
			{ // align vertical center
				this.offsetY = y - this.height >> 1;
			}
		}
	}

	// Draws the sprite at the given screen coordinates (top-left alignment)
	public final void drawAt(Graphics g, int x, int y)
	{
		drawAnchored(g, x, y, 20);
	}

	// Draws the sprite at the given anchor point (supports flipping and rotation)
	public final void drawAnchored(Graphics g, int x, int y, int anchor)
	{
		if(!this.clipped && this.transform == 0)
		{
			// Draw the whole image at offset
			g.drawImage(this.image, x + this.offsetX, y + this.offsetY, anchor);
		}
		else
		{
			// Draw a region with transform and offset
			g.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, this.transform, x + this.offsetX, y + this.offsetY, anchor);
		}
	}

	/**
	 * A nonzero flipMode recolors a copy of the bytes and decodes that copy. Only mode 1 changes
	 * colours.
	 */
	public Sprite(String imageName, int flipMode) throws Exception
	{
		byte[] imageData = GameBase.openBytes(imageName + ".png");

		if(flipMode != 0)
		{
			byte[] flippedData = new byte[imageData.length];
			System.arraycopy(imageData, 0, flippedData, 0, imageData.length);
			recolorPng(flippedData, flipMode);
			imageData = flippedData;
		}

		this.image = Image.createImage(imageData, 0, imageData.length);
		this.width = (short) this.image.getWidth();
		this.height = (short) this.image.getHeight();
		GameBase.trimMemory();
	}

	private static void recolorPng(byte[] imageData, int flipMode)
	{
		try
		{
			// find PLTE chunk
			int index = 33;
			// Looks for the first three bytes of the palette chunk type and steps back four to the
			// chunk's length field. With no match, the preset offset 33 is kept.
			for(int pos = 0; pos < imageData.length - 3; ++pos)
			{
				if(imageData[pos] == 80 && imageData[pos + 1] == 76 && imageData[pos + 2] == 84)
				{
					index = pos - 4;
					break;
				}
			}
			int plteOffset = index;
			int chunkLength = (imageData[plteOffset] & 255) << 24 | (imageData[plteOffset + 1] & 255) << 16 | (imageData[plteOffset + 2] & 255) << 8 | imageData[plteOffset + 3] & 255;
			plteOffset += 4;
			// The running CRC starts with all bits set, covers the four type bytes and then the
			// palette data, and is inverted at the end.
			int crc = -1;
			for(int i = 0; i < 4; ++i)
			{
				crc = updateCrc(imageData[plteOffset + i], crc); // update CRC with "PLTE"
			}
			plteOffset += 4;

			for(int i = plteOffset; i < plteOffset + chunkLength; i += 3)
			{
				int red = imageData[i] & 255;
				int green = imageData[i + 1] & 255;
				int blue = imageData[i + 2] & 255;

				if(flipMode == 1)
				{
					// Maps each component c to 2c/10 + 204, pulling every colour into 204..255: 0
					// becomes 204, and 255 becomes 51 + 204 = 255.
					imageData[i] = (byte) ((red << 1) / 10 + 204);
					imageData[i + 1] = (byte) ((green << 1) / 10 + 204);
					imageData[i + 2] = (byte) ((blue << 1) / 10 + 204);
				}

				crc = updateCrc(imageData[i], crc);
				crc = updateCrc(imageData[i + 1], crc);
				crc = updateCrc(imageData[i + 2], crc);
			}

			crc = ~crc;
			// The length field, type and data take 4 + 4 + chunkLength bytes from index, so the
			// CRC follows them and is written big-endian.
			int crcOffset = 8 + index + chunkLength; // CRC follows the chunk data
			imageData[crcOffset] = (byte) (crc >> 24);
			imageData[crcOffset + 1] = (byte) (crc >> 16);
			imageData[crcOffset + 2] = (byte) (crc >> 8);
			imageData[crcOffset + 3] = (byte) crc;
		}
		catch(Exception e)
		{
			// Malformed data can fail part way, leaving some entries recolored and the old CRC in
			// place. The constructor still goes on to decode.
			e.printStackTrace();
		}

	}

	/**
	 * Updates a reflected CRC-32 by one byte. The byte is xored into the low bits, then each of
	 * eight steps shifts right and xors in the polynomial constant when the bit shifted out was 1.
	 */
	private static int updateCrc(byte b, int crc)
	{
		crc ^= b & 255;
		for(int i = 0; i < 8; ++i)
		{
			crc = (crc & 1) != 0 ? crc >>> 1 ^ -306674912 : crc >>> 1;
		}

		return crc;
	}
}
