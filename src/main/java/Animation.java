import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite sheet cut into equal cells, grouped into sequences of frames, with attach points where
 * other animations are placed. A copy shares the sheet and keeps its own sequence, frame and
 * position. The bitmap fonts are animations whose frames are glyphs.
 *
 * The sheet is name.png; name.ani holds the cell width and height (unsigned bytes), the sequence
 * count and, for each sequence, its frame count and cell indices (row-major), then the attach
 * point count and each point's x and y within a frame (signed bytes).
 */
public final class Animation {
    /** Frames of each sequence. */
    public SpriteImage[][] frames;
    /** The same frames washed towards white, drawn while a sprite flashes from a hit. */
    public SpriteImage[][] flashFrames;
    /** Source rectangle (x, y, width, height) of each cell of the sheet. */
    public int[][] table;
    /** Attach points (x, y) within a frame. */
    public byte[][] points;
    /** Current sequence and frame within it. */
    public int current;
    public int frame;
    /** Top-left corner on screen. */
    public int x;
    public int y;
    /** Size of a frame. */
    public int width;
    public int height;
    public boolean visible = true;

    public Animation(String name) throws Exception {
        SpriteImage sheet = new SpriteImage(name);
        SpriteImage flashSheet = new SpriteImage(name, 1);
        DataInputStream in = new DataInputStream(GameUtils.openStream(name + ".ani"));
        width = in.readUnsignedByte();
        height = in.readUnsignedByte();
        int columns = sheet.width / width;
        table = new int[columns * (sheet.height / height)][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new int[] { i % columns * width, i / columns * height, width, height };
        }
        frames = new SpriteImage[in.readByte()][];
        flashFrames = new SpriteImage[frames.length][];
        for (int s = 0; s < frames.length; s++) {
            frames[s] = new SpriteImage[in.readByte()];
            flashFrames[s] = new SpriteImage[frames[s].length];
            for (int f = 0; f < frames[s].length; f++) {
                int cell = in.readUnsignedByte();
                frames[s][f] = new SpriteImage(sheet, cell % columns, cell / columns, width, height);
                flashFrames[s][f] = new SpriteImage(flashSheet, cell % columns, cell / columns, width, height);
            }
        }
        points = new byte[in.readByte()][];
        for (int p = 0; p < points.length; p++) {
            points[p] = new byte[] { in.readByte(), in.readByte() };
        }
        in.close();
    }

    public Animation(Animation source) {
        frames = source.frames;
        flashFrames = source.flashFrames;
        table = source.table;
        points = source.points;
        width = source.width;
        height = source.height;
        current = source.current;
        frame = source.frame;
    }

    /** Starts a sequence from its first frame; the sequence already playing goes on. */
    public void setAnim(int sequence) {
        if (sequence != current) {
            current = sequence;
            frame = 0;
        }
    }

    public void selectFrame(int index) {
        frame = index;
    }

    /** Draws the current frame with its top-left corner at x, y. */
    public void draw(Graphics g, int x, int y) {
        frames[current][frame].draw(g, x, y);
    }

    public void drawFrame(Graphics g, int sequence, int index, int x, int y, int anchor) {
        frames[sequence][index].drawAnchored(g, x, y, anchor);
    }

    /**
     * Offset from this frame's corner at which the other animation's corner goes so that its
     * centre sits on the attach point; a missing point gives the centre of this frame.
     */
    public byte[] offsetFor(int point, Animation other) {
        int px = width / 2;
        int py = height / 2;
        if (point >= 0 && point < points.length) {
            px = points[point][0];
            py = points[point][1];
        }
        return new byte[] { (byte) (px - other.width / 2), (byte) (py - other.height / 2) };
    }
}
