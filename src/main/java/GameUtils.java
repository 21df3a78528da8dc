import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The 'GameUtils' class is the base screen state and also holds shared helpers for text, trigonometry and resources.
public class GameUtils {
    // A reference to the game's canvas
    public static Fonts canvas;
    // Screen dimensions
    public int width = canvas.getWidth();
    /**
     * Like width, this is read when the instance is built, so canvas must be set before any screen
     * state is created.
     */
    public int height = canvas.getHeight();
    public int halfWidth = width >> 1;
    public int halfHeight = height >> 1;
    // Whether this screen state is active
    public boolean active;
    // The single, current active screen
    public static GameUtils current;
    // The previous screen, used for backdrops
    public static GameUtils background;
    // Animation frame for the loading spinner
    public int frame;
    // Last time the animation frame was updated
    public static long lastFrameTime;
    // Array to hold all game strings
    public static String[] strings;
    
    // Sine table for fast trigonometric calculations
    public static short[] sinTable = null;
    /**
     * sin and cos wrap at a literal 360, so the table size has to stay 360.
     */
    public static int fullCircle = 360;
    /**
     * These stay 0 until initSinTable runs, and cos relies on quarter.
     */
    public static int half = 0;
    public static int quarter = 0;

    public void onShow() {}
    public void onEvent(int keyCode) {}
    public void updateFrame() throws Exception {}

    // Draws a loading screen if `active` is true
    public void paint(Graphics g) {
        if (active) {
            // Draw the previous screen as a background
            if (GameUtils.background != null) {
                GameUtils.background.paint(g);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, this.width, this.height);
            }
            // Draw the text and the loading spinner
			String text = getString(63).toUpperCase();
            int angle = 0;
			int radius;
			int dotRadius;
			int shade;
			int centerY;

			// For example, a 240x320 screen gives a radius of 20, a dot radius of 6, and a circle
			// centre 20 + 12 + lineHeight above the bottom.
			radius = Math.min(this.width, this.height) / 12;
			dotRadius = radius / 3;
			centerY = this.height - radius  - dotRadius * 2 - Fonts.smallLineHeight;
			int x = this.width / 2;
			
			for(int i = 0; i < 8; i++) {
				// (i + 8 - frame) mod 8 shifts the brightest dot by one place each frame, so the
				// shading appears to rotate.
				shade = i + (8 - frame);
				
				if(shade >= 8) {
					shade -= 8;
				}
				
				// shade never reaches 8, so no dot is fully white.
				g.setColor(blendColor(0x505050, 0xFFFFFF, shade, 8));
				// sin and cos are scaled by 1024, so >> 10 turns them back into pixels.
				g.fillArc(x - (radius * sin(angle) >> 10) - dotRadius, centerY - (radius * cos(angle) >> 10) - dotRadius, dotRadius * 2, dotRadius * 2, 0, 360);
				angle += 45;
			}
			
            // Draw loading text
            g.setColor(0xFFFFFF);
            g.setFont(Fonts.smallFont);
            Fonts.drawStyledString(g, text, (this.width / 2), this.height - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
    
    // Called by a MenuController with the chosen item and the action (0 confirm, 1 back, 2 and 3 moves)
    public void onSelect(MenuController source, int index, String label, byte action) throws Exception {}

    // Draws a message bar across the middle of a black screen
    public static void drawPauseBar(Graphics g, int width, int height) {
        int barHeight = Fonts.smallLineHeight;

        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // height is reused as the top of a text-high bar centred vertically.
        height = (height - barHeight) / 2;
        g.setFont(Fonts.smallFont);
        g.setColor(0x3BE3FF);
        g.fillRect(0, height, width, barHeight);
        g.setColor(0);
        Fonts.drawStyledString(g, GameUtils.getString(69), (width / 2), height + (barHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
    }

    // Creates a loading screen state and sets the previous one as the background
    public static GameUtils createLoadingScreen(GameUtils currentBackground) {
        GameUtils.background = currentBackground;
        GameUtils.current = new GameUtils();
        GameUtils.current.active = true;
        return GameUtils.current;
    }

    // Clears the current screen state
    public static void clearCurrent() {
        GameUtils.current = null;
    }

    // Advances the animation frame
    public static void advanceFrame() {
        long now = System.currentTimeMillis();

        // Steps at most once per 100 ms, and mod 8 matches the eight spinner dots.
        if ((GameUtils.current != null) && (now - GameUtils.lastFrameTime) >= 100) {
            GameUtils.current.frame = (GameUtils.current.frame + 1) % 8;
            GameUtils.canvas.repaintNow();
            GameUtils.lastFrameTime = now;
        }
    }

    // Wraps text for display on-screen, handling newlines and wide characters
    public static String[] wrapText(String text, int width, Font f) {
        // If the string is empty, return a single empty line
        if (text.length() == 0) {
            // Callers always get at least one line, so [0] is safe to read.
            return new String[] { new String() };
        }

        int n, prev, newline;
        String str = null, prevStr;
        final Vector vector = new Vector();
        int i = 0;
        final int length = text.length();
        
        // Loop through the string, breaking it into lines
        do {
            n = i;
            newline = text.indexOf('\n', n);

            do {
                prev = n;
                prevStr = str;

                // A newline earlier than the next break ends the line there.
                n = nextBreak(text, n);
                if ((newline > -1) && (newline < n)) {
                    n = newline;
                }

                // Check if the current substring fits the width
                if (f.stringWidth(str = text.substring(i, n).trim()) > width) {
                    // If the first chunk of the line is too wide, cut it down to what fits
                    if (prev == i) {
                        // Shrinks one character at a time. If even one character is too wide, the
                        // whole chunk is kept.
                        for (int j = str.length() - 1; j > 0; --j) {
                            final String substring = str.substring(0, j);
                            if (f.stringWidth(substring) <= width) {
                                str = substring;
                                n = prev + j;
                                break;
                            }
                        }
                        break;
                    }
                    // If not, use the previous string that fit
                    n = prev;
                    // Backs off to the last width that fit, and the next line starts at prev.
                    str = prevStr;
                    break;
                }

                // Steps past the '\n' so it does not start the next line.
                if (n == newline) {
                    ++n;
                    break;
                }
            }
            while (n < length);

            // Lines are trimmed, so leading and trailing spaces are dropped.
            vector.addElement(str);
            i = n;
        }
        while (n < length);
        
        final String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    // Helper function to find the next line break point in a string
    private static int nextBreak(String s, int i) {
        // If it's a wide character, the break is after it
        if (isWideChar(s.charAt(i))) {
            // Each wide character is its own break unit.
            return i + 1;
        }

        // Skip a space at the very start of the string
        int space = 0;
        while ((space = s.indexOf(' ', i)) == 0) {
            ++i;
        }

        // Find the end of the word
        int end = space;
        if (space == -1) {
            end = s.length();
        } else {
            ++end;
        }

        // A run of normal text stops before any wide character inside it. Otherwise the break
        // falls just after the next space, or at the end.
        for (int j = i + 1; j < end; ++j) {
            if (isWideChar(s.charAt(j))) {
                return j;
            }
        }

        return end;
    }
    
    // A simple check for wide characters
    private static boolean isWideChar(final int c) {
        // The ranges in hex are 0x2E80–0xABFF, 0xF900–0xFAFF and 0xFF00–0xFFDF, with exclusive
        // upper bounds.
        return (c >= 11904 && c < 44032) || (c >= 63744 && c < 64256) || (c >= 65280 && c < 65504);
    }

    // Loads strings from the given resource
    public static int loadStrings(String path) throws Exception {
        // Format: an int count, then that many readUTF strings. This replaces the whole table.
        DataInputStream dataInputStream = new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream(path));
        int numStrings = dataInputStream.readInt();
        strings = new String[numStrings];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = dataInputStream.readUTF();
        }

        dataInputStream.close();
        return strings.length;
    }

    // Gets a string by its ID, without token replacement
    public static String getString(int id) {
        return getText(id, false);
    }

    // The central function for getting and processing text with tokens
    public static String getText(final int id, final boolean fillKeys) {
        // Ids at or above the table length give a "?: id" marker. A negative id throws.
        if (id < strings.length){
            String s = strings[id];
            
            if (fillKeys) {
                // These tokens are replaced everywhere in the string, not just the first time.
                s = replace(s, "%K5", getTextWith(26, canvas.keyLabel(16)), true);
                s = replace(s, "%K0", "'" + canvas.keyLabel(32) + "'", true);
                s = replace(s, "%K7", "'" + canvas.keyLabel(256) + "'", true);
                s = replace(s, "%K9", "'" + canvas.keyLabel(512) + "'", true);
                if (s.indexOf("%KM") != -1) {
                    final StringBuffer sb = new StringBuffer();
                    // String 23's %U slots are filled in order by the four tokens.
                    sb.append(getTextArgs(23, new String[] { canvas.keyLabel(1), canvas.keyLabel(2), canvas.keyLabel(4), canvas.keyLabel(8) }));
                    s = replace(s, "%KM", sb.toString(), true);
                }
            }
            
            return s;
        }
        
        return "?: " + id;
    }

    // Replaces placeholders (%U) in a string with provided arguments
    public static String getTextArgs(int id, final String[] args) {
        String msg = getString(id);
        for (int i = 0; i < args.length; i++) {
            // Each argument replaces the first remaining %U, so arguments fill slots in order.
            // Extra arguments are ignored, and an argument containing %U would take the next slot.
            msg = replace(msg, "%U", args[i], false);
        }
        return msg;
    }

    // A simple method to replace a token in a string
    public static String getTextWith(int id, String arg) {
        return replace(getString(id), "%U", arg, false);
    }
    
    // Generic string replacement method
    public static String replace(final String text, final String token, final String value, final boolean all) {
        String substring = text;
        int index;
        // When replacing all, the search restarts from the beginning, so value must not contain
        // token and token must not be empty, or the loop never ends.
        while ((index = substring.indexOf(token)) != -1) {
            substring = substring.substring(0, index) + value + substring.substring(token.length() + index);
            if (!all) {
                break;
            }
        }
        return substring;
    }

    // Initializes the sine and cosine lookup table for fast trigonometry
    public static void initSinTable() {
        GameUtils.half = GameUtils.fullCircle >> 1;
        GameUtils.quarter = GameUtils.half >> 1;
        GameUtils.sinTable = new short[GameUtils.fullCircle];
        // 360 * 10000 / 2 / 31415 = 57, about degrees per radian.
        final int scale = GameUtils.fullCircle * 10000 / 2 / 31415;
        int cosine = 1024 * scale;
        int sine = 0;
        // Steps a sine/cosine pair one degree at a time, scaled by 1024. Entry 1 is 1024 / 57 =
        // 17, and entry 90 is near 1024.
        for (int i = 0; i <= GameUtils.quarter; ++i) {
            final int entry = sine / scale;
            cosine -= entry;
            sine += cosine / scale;
            GameUtils.sinTable[i] = (short)entry;
        }
        // Entries 91..180 mirror 89..0.
        for (int j = 1; j <= GameUtils.quarter; ++j) {
            GameUtils.sinTable[j + GameUtils.quarter] = GameUtils.sinTable[GameUtils.quarter - j];
        }
        // Entries 181..359 are the negated first half.
        for (int k = 1; k < GameUtils.half; ++k) {
            GameUtils.sinTable[k + GameUtils.half] = (short)(-GameUtils.sinTable[k]);
        }
    }
    
    // Returns the sine of an angle from the lookup table
    public static short sin(int n) {
        // Only one turn is added, so angles below -360 index out of range.
        if (n < 0) {
            n += 360;
        }
        return GameUtils.sinTable[n % 360];
    }

    // Returns the cosine of an angle from the lookup table
    public static short cos(int n) {
        if (n < 0) {
            n += 360;
        }
        // Cosine is sine shifted by a quarter turn.
        return GameUtils.sinTable[(n + GameUtils.quarter) % 360];
    }
    
    // Fixed-point division implementation
    public static long divideFixed(final long value, final long divisor) {
        // Divides by the integer part of divisor in 10-bit fixed point. Any divisor below 1024
        // returns value unchanged.
        final long whole = divisor >> 10;
        if (whole == 0L) {
            return value;
        }
        return value / whole;
    }

    // Fixed-point square root implementation
    public static long sqrtFixed(final long value) {
        // Newton steps on a value scaled by 1024: 4096 (4.0) heads towards 2048 (2.0). The coarse
        // divisor limits precision.
        long root = (1024L + value) >> 1;
        for (int i = 0; i < 8; ++i) {
            root = (root + divideFixed(value, root)) >> 1;
        }
        return root;
    }
    
    // Returns the angle from the X and Y values
    public static int angleOf(int dx, int dy) {
        boolean negX = true;
        boolean negY = true;
        if (dy >= 0) {
            negY = false;
        }
        if (dx >= 0) {
            negX = false;
        }
        // (0, 0) falls through to 180.
        if (dx == 0) {
            if (dy < 0) {
                return 0;
            }
            return 180;
        }
        else if (dy == 0) {
            if (dx < 0) {
                return 270;
            }
            return 90;
        }
        else {
            final int absX = Math.abs(dx);
            final int absY = Math.abs(dy);
            final int sum = (absX + absY);
            // Both shares are at most 9 because the other axis is non-zero, so the table index
            // stays within 0..99.
            final int xShare = absX * 10 / sum;
            final int yShare = absY * 10 / sum;
            // Each quadrant adds its base angle. In alternate quadrants the two shares swap roles
            // so the result grows clockwise.
            if (!negX && negY) {
                return GameUtils.arcTable[xShare * 10 + yShare];
            }
            if (!negX && !negY) {
                return 90 + GameUtils.arcTable[yShare * 10 + xShare];
            }
            if (negX && !negY) {
                return 180 + GameUtils.arcTable[xShare * 10 + yShare];
            }
            if (negX && negY) {
                return 270 + GameUtils.arcTable[yShare * 10 + xShare];
            }
            return -1;
        }
    }
    
    // Interpolates between two colors based on a ratio
    public static int blendColor(final int from, final int to, final int step, final int steps) {
        // Blends per channel by step / steps. Values between the two ends need steps to be
        // non-zero. For example, (0x505050, 0xFFFFFF, 4, 8) gives 0xA7A7A7.
        if (step == 0) {
            return from;
        }
        if (step == steps) {
            return to;
        }
        return ((((to & 0xFF0000) - (from & 0xFF0000)) * step / steps & 0xFF0000) + (from & 0xFF0000)) | ((((to & 0xFF00) - (from & 0xFF00)) * step / steps & 0xFF00) + (from & 0xFF00)) | (((to & 0xFF) - (from & 0xFF)) * step / steps + (from & 0xFF));
    }

    /**
     * Lookup table for fast arc-tan calculation.
     */
    private static final byte[] arcTable = {
        45, 27, 18, 14, 11,  9,  8,  7,  6,  6,
        63, 45, 34, 27, 22, 18, 16, 14, 13, 11,
        72, 56, 45, 37, 31, 27, 23, 21, 18, 17,
        76, 63, 53, 45, 39, 34, 30, 27, 24, 22,
        79, 68, 59, 51, 45, 40, 36, 32, 29, 27,
        81, 72, 63, 56, 50, 45, 41, 37, 34, 31,
        82, 74, 67, 60, 54, 49, 45, 41, 38, 35,
        83, 76, 69, 63, 58, 53, 49, 45, 42, 39,
        84, 77, 72, 66, 61, 56, 52, 48, 45, 42,
        84, 79, 73, 68, 63, 59, 55, 51, 48, 45
    };

    // Resource packing section: Loads and retrieves raw data from a custom pak file.
    public static byte[][] pakData;
    public static String[] pakNames;

    public static void loadPak() throws Exception {
        // Loads only once. Later calls keep the first table.
        if (pakNames == null) {
            DataInputStream dataInputStream = new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream("/1.pak"));
            // Header: a short, a short entry count, then per entry a UTF name, an int and an int
            // length. The entries' data follows back to back in the same order.
            int offset = dataInputStream.readShort();
            pakNames = new String[dataInputStream.readShort()];
            final int[] offsets = new int[pakNames.length];
            final int[] lengths = new int[pakNames.length];
            for (int i = 0; i < pakNames.length; ++i) {
                pakNames[i] = dataInputStream.readUTF();
                offsets[i] = dataInputStream.readInt() + offset;
                lengths[i] = dataInputStream.readInt();
            }

            pakData = new byte[pakNames.length][];
            for (int j = 0; j < pakNames.length; ++j) {
                pakData[j] = new byte[lengths[j]];
                dataInputStream.readFully(pakData[j]);
            }

            dataInputStream.close();
        }
    }

    public static byte[] loadBytes(String name) throws Exception {
        // loadPak must have run first, or pakNames is null.
        for (int i = 0; i < pakNames.length; ++i) {
            // Returns the pak's own array, so writes to it show up in later reads.
            if (name.equals(pakNames[i])) return pakData[i];
        }

        // Names not in the pak are read byte by byte from the jar root.
        DataInputStream is = new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream("/" + name));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = is.read()) != -1) {
            out.write(b);
        }

        is.close();

        return out.toByteArray();
    }

    public static InputStream openStream(String name) throws Exception {
        for (int i = 0; i < pakNames.length; i++) {
            if (name.equals(pakNames[i])) {
                return new ByteArrayInputStream(pakData[i]);
            }
        }

        // getResourceAsStream returns null for a missing resource.
        return MainMidlet.instance.getClass().getResourceAsStream("/" + name);
    }
}
