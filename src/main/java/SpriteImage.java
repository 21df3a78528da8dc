/*
 * Wraps an LCDUI Image as a sprite. The sprite can be a whole image, a grid cell of another
 * sprite's image, or a transformed view of one, and an anchor offset is added when drawing. One
 * constructor can lighten a paletted PNG by rewriting its palette bytes and CRC before decoding.
 * Drawing uses drawRegion when a region or transform is set, and drawImage otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage
{
    public SpriteImage(String filename)
            throws Exception
    {
        image = Image.createImage(GameUtils.openStream(filename + ".png"));
        width = (short) image.getWidth();
        height = (short) image.getHeight();
        isRegion = false;
        GameUtils.advanceFrame();
    }

    public SpriteImage(String filename, int replaceColor) throws Exception {
        byte[] imgData = GameUtils.loadBytes(filename + ".png");
        // A nonzero replaceColor patches a copy of the bytes. Only mode 1 changes colours; other
        // values only rewrite the palette CRC.
        if (replaceColor != 0) {
            byte[] copy = new byte[imgData.length];
            System.arraycopy(imgData, 0, copy, 0, imgData.length);
            recolorPng(copy, replaceColor);
            imgData = copy;
        }
        image = Image.createImage(imgData, 0, imgData.length);
        width = (short) image.getWidth();
        height = (short) image.getHeight();
        GameUtils.advanceFrame();
    }

    // Rewrites the PNG palette (PLTE chunk) in place and recomputes the chunk CRC.
    private static void recolorPng(byte[] pngData, int mode) {
        try {
            // Falls back to 33, just past the 8-byte signature and 25-byte IHDR chunk, when no
            // 'PLT' bytes are found. A match steps back 4 bytes to the chunk length.
            int plteOffset = 33;
            for (int i = 0; i < pngData.length - 3; i++) {
                if (pngData[i] == (byte) 'P' && pngData[(i + 1)] == (byte) 'L' && pngData[(i + 2)] == (byte) 'T') {
                    plteOffset = i - 4;
                    break;
                }
            }
            int len = (pngData[plteOffset] & 0xFF) << 24 ^ (pngData[(plteOffset + 1)] & 0xFF) << 16 ^ (pngData[(plteOffset + 2)] & 0xFF) << 8 ^ pngData[(plteOffset + 3)] & 0xFF;
            // The CRC starts at -1, covers the 4-byte chunk type and then each palette entry, and
            // is inverted at the end.
            int crc = crcUpdate(pngData, plteOffset + 4, 4, -1);
            int j = 0;
            for (int i = plteOffset + 8; j < len; i += 3) {
                int r = pngData[i] & 0xFF;
                int g = pngData[(i + 1)] & 0xFF;
                int b = pngData[(i + 2)] & 0xFF;
                if (mode == 1) {
                    // Maps each channel into 204..255: 0 gives 204, and 255 gives 204 + 51 = 255.
                    r = 0xCC + r * 2 / 10;
                    g = 0xCC + g * 2 / 10;
                    b = 0xCC + b * 2 / 10;
                    pngData[i] = (byte) r;
                    pngData[(i + 1)] = (byte) g;
                    pngData[(i + 2)] = (byte) b;
                }
                crc = crcUpdate(pngData, i, 3, crc);
                j += 3;
            }
            crc ^= 0xFFFFFFFF;
            // The CRC is stored big-endian right after the len data bytes.
            int i = plteOffset + 8 + len;
            pngData[i] = (byte) (crc >> 24);
            pngData[(i + 1)] = (byte) (crc >> 16);
            pngData[(i + 2)] = (byte) (crc >> 8);
            pngData[(i + 3)] = (byte) crc;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bitwise reflected CRC-32 with polynomial 0xEDB88320, continuing from crcReg.
     */
    private static int crcUpdate(byte[] buf, int offset, int length, int crcReg) {
        int i = 0;
        for (int j = length; i < j; i++) {
            crcReg ^= buf[(i + offset)] & 0xFF;
            for (int k = 0; k < 8; k++) {
                if ((crcReg & 0x1) != 0) {
                    crcReg = crcReg >>> 1 ^ 0xEDB88320;
                } else {
                    crcReg >>>= 1;
                }
            }
        }
        return crcReg;
    }

    public SpriteImage(SpriteImage src, int cellX, int cellY, int cellW, int cellH)
    {
        image = src.image;
        width = cellW;
        height = cellH;
        // Adds to the source origin: cellX 2 with cellW 16 starts 32 pixels right of src.srcX.
        // isRegion makes setAnchor a no-op and forces drawRegion.
        srcX = (src.srcX + cellX * cellW);
        srcY = (src.srcY + cellY * cellH);
        isRegion = true;
    }

    public SpriteImage(SpriteImage src, int trans)
    {
        image = src.image;
        width = src.width;
        height = src.height;
        srcX = src.srcX;
        srcY = src.srcY;
        offsetX = src.offsetX;
        offsetY = src.offsetY;
        isRegion = src.isRegion;
        // The lowest set bit picks a Sprite transform constant: 0x1 mirror, 0x2 mirror rotated
        // 180, 0x4 rotate 270, 0x8 rotate 180, 0x10 rotate 90. With no bit set, transform stays 0.
        if ((trans & 0x1) != 0)
            transform = 2;
        else if ((trans & 0x2) != 0)
            transform = 1;
        else if ((trans & 0x4) != 0)
            transform = 6;
        else if ((trans & 0x8) != 0)
            transform = 3;
        else if ((trans & 0x10) != 0)
            transform = 5;
    }

    // Computes the draw offset for the anchor, swapping sides for mirrored images.
    public final void setAnchor(int anchor, int boxWidth, int boxHeight)
    {
        if (isRegion) {
            return;
        }
        // Keeps HCENTER, LEFT and RIGHT (0xD) and VCENTER, TOP and BOTTOM (0x32). Mirroring swaps
        // LEFT with RIGHT, and mirror rotated 180 swaps TOP with BOTTOM.
        int hAnchor = anchor & 0xD;
        int vAnchor = anchor & 0x32;
        if (transform == 2)
        {

            if ((hAnchor & 0x4) != 0)
                hAnchor = 8;
            else if ((hAnchor & 0x8) != 0)
                hAnchor = 4;
        }
        else if (transform == 1)
        {

            if ((vAnchor & 0x10) != 0)
                vAnchor = 32;
            else if ((vAnchor & 0x20) != 0) {
                vAnchor = 16;
            }
        }
        hAnchor |= vAnchor;

        // Offsets are relative to a boxWidth x boxHeight box. With boxWidth 32 and width 20, RIGHT
        // gives 12 and HCENTER gives (32-20)>>1 = 6, since - binds tighter than >>. LEFT and TOP
        // leave the previous offset in place.
        if ((hAnchor & 0x8) != 0)
            offsetX = boxWidth - width;
        else if ((hAnchor & 0x1) != 0)
            offsetX = boxWidth - width >> 1;
        if ((hAnchor & 0x20) != 0)
            offsetY = boxHeight - height;
        else if ((hAnchor & 0x2) != 0)
            offsetY = boxHeight - height >> 1;
    }

    public final void draw(Graphics g, int x, int y)
    {
        // 20 is TOP | LEFT.
        drawAnchored(g, x, y, 20);
    }

    public final void drawAnchored(Graphics g, int x, int y, int anchor)
    {
        // Regions and transformed sprites need drawRegion; both paths add the setAnchor offsets.
        if ((isRegion) || (transform != 0)) {
            g.drawRegion(image, srcX, srcY, width, height, transform, x + offsetX, y + offsetY, anchor);


        }
        else
        {

            g.drawImage(image, x + offsetX, y + offsetY, anchor);
        }
    }

    public Image image;
    private boolean isRegion = false;
    private int srcX;
    private int srcY;
    public int width;

    public int height;

    private int offsetX;

    private int offsetY;

    public int transform = 0;
}
