/*
 * Drives the booted MIDlet through key presses and checks what the canvas shows, plays and saves.
 * The class boots once, and each test continues from the screen the previous one left. The fixed
 * name order, a to d, is therefore required: help and options return to the main menu, and exit
 * must run last because it ends the MIDlet. Menu moves count from the first item, which the
 * earlier tests leave selected.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the main menu, help, options and exit, with keys on the real MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Shared by all tests; boot sets it once, and d checks that a second boot gives a different
     * one.
     */
    static Fonts canvas;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = MidletHarness.boot();
    }

    @Test
    public void a_startShowsTheMainMenuWithTheTheme() throws Exception {
        MenuController menu = (MenuController) MidletHarness.screen(MenuController.class);
        assertArrayEquals(new String[] { "PLAY", "OPTIONS", "HELP", "EXIT" }, menu.labels);
        // The theme may not be playing yet when the menu appears, so the test polls until track 1
        // has a started player.
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Fonts.currentTrack == 1 && Fonts.currentPlayer.getState() == Player.STARTED;
            }
        });
        // A repaint the host asks for shows the frame the loop drew.
        Image shown = Image.createImage(Fonts.screenWidth, Fonts.screenHeight);
        canvas.paint(shown.getGraphics());
        int[] frame = new int[Fonts.screenWidth * Fonts.screenHeight];
        shown.getRGB(frame, 0, Fonts.screenWidth, 0, 0, Fonts.screenWidth, Fonts.screenHeight);
        // At least one pixel of the colour 0x3BE3FF must appear; where it is drawn is not checked.
        assertTrue(MidletHarness.count(frame, 0x3BE3FF) > 0);
        // The glyph sets draw digits.
        Image image = Image.createImage(60, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 20);
        Fonts.drawAlignedText(g, "2048", 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[60 * 20];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 20);
        // These become one past the last lit column and row, so text drawn from (0,0) yields its
        // own width and height; for example, a lit pixel at index 125 is column 5, row 2, giving
        // at least 6 and 3.
        int right = 0;
        int bottom = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Masking off alpha compares only the colour bits against the black fill.
            if ((rgb[i] & 0xFFFFFF) != 0) {
                right = Math.max(right, i % 60 + 1);
                bottom = Math.max(bottom, i / 60 + 1);
            }
        }
        // Both must equal the measured ink exactly, so the digits reach the full textWidth and the
        // full line height.
        assertEquals(Fonts.textWidth((byte) 0, "2048"), right);
        assertEquals(Fonts.fontLineHeight((byte) 0), bottom);
    }

    @Test
    public void b_helpFillsInTheKeys() throws Exception {
        // From the top item, two downs and a select open HELP, the third label.
        MidletHarness.press('8', '8', '5');
        Game game = (Game) MidletHarness.screen(Game.class);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < game.helpLines.length; i++) {
            // Each help line must fit the game width less 8 pixels in the small font.
            assertTrue(Fonts.smallFont.stringWidth(game.helpLines[i]) <= game.width - 8);
            text.append(game.helpLines[i]).append(' ');
        }
        // No %K placeholder may remain, and the label of key code 32 must appear in quotes, so the
        // keys were filled in.
        assertEquals(-1, text.toString().indexOf("%K"));
        assertTrue(text.toString().indexOf("'" + canvas.keyLabel(32) + "'") != -1);
        // After -6 leaves help, the current screen must be a MenuController again.
        MidletHarness.press(-6);
        MidletHarness.screen(MenuController.class);
    }

    @Test
    public void c_optionsAreToggledAndKept() throws Exception {
        MidletHarness.press('8', '5');
        final MenuController options = (MenuController) MidletHarness.screen(MenuController.class);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                // Options are also a MenuController, so the change shows as the label count going
                // from four to three.
                return options.labels.length == 3;
            }
        });
        assertEquals("MUSIC: ON", options.labels[0]);
        MidletHarness.press('5');
        assertEquals("MUSIC: OFF", options.labels[0]);
        // Turning music off stops the theme, and a later playTrack call is ignored: the track
        // stays 1 rather than becoming 10.
        assertFalse(Fonts.currentPlayer.getState() == Player.STARTED);
        Fonts.playTrack(10, -1);
        assertEquals(1, Fonts.currentTrack);
        MidletHarness.press('8', '8', '5');
        assertEquals("AUTO-FIRE: OFF", options.labels[2]);
        // The settings record holds one byte per option; with music and auto-fire off, the first
        // and third bytes are 0 and the second stays 1.
        assertArrayEquals(new byte[] { 0, 1, 0, 0 }, Fonts.loadRecord("settings"));
        assertFalse(Fonts.optionEnabled[2]);
        // '2' moves back up to MUSIC and turns it on, then two downs reach AUTO-FIRE again; both
        // bytes return to 1 and the theme plays again.
        MidletHarness.press('2', '2', '5', '8', '8', '5');
        assertArrayEquals(new byte[] { 1, 1, 1, 0 }, Fonts.loadRecord("settings"));
        assertEquals(Player.STARTED, Fonts.currentPlayer.getState());
        // -7 leaves options, and the test only waits for the screen to change, so the next test
        // starts at the main menu.
        MidletHarness.press(-7);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return canvas.screen != options;
            }
        });
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        // Three downs and a select reach EXIT, the fourth label.
        MidletHarness.press('8', '8', '8', '5');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                // The MIDlet ends asynchronously, so the test polls; the static canvas must be
                // cleared as well.
                return MainMidlet.instance == null;
            }
        });
        assertNull(MainMidlet.canvas);
        // A new start in the same VM builds a new canvas.
        assertNotSame(canvas, MidletHarness.boot());
    }
}
