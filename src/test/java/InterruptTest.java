/*
 * Tests how the canvas reacts to being hidden, how tracks replace one another and how the loading
 * screen animates. They run in name order on one booted MIDlet and share its canvas and the static
 * state of Fonts and GameUtils. The boot step waits until track 1 is started on the menu. Each
 * test leaves the canvas shown, because the next one starts from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The canvas services: suspend on interruption, the music, the loading screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptTest {
    /**
     * Set once by boot and reused by every test, so the tests depend on the state each earlier one
     * leaves behind.
     */
    static Fonts canvas;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = MidletHarness.boot();
        MidletHarness.screen(MenuController.class);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Fonts.currentTrack == 1 && Fonts.currentPlayer.getState() == Player.STARTED;
            }
        });
    }

    /**
     * Makes the given displayable current and waits until the display reports it. It then sleeps,
     * so that whatever the switch sets off has had time to run before the caller asserts.
     */
    static void show(final Object displayable) throws Exception {
        final Display display = Display.getDisplay(MainMidlet.instance);
        display.setCurrent((javax.microedition.lcdui.Displayable) displayable);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return display.getCurrent() == displayable;
            }
        });
        Thread.sleep(200);
    }

    @Test
    public void a_hidingTheCanvasSuspendsUntilStar() throws Exception {
        // Showing an unrelated Form counts as an interruption. Music is suspended, track 1 is
        // remembered as pending and its player slot is emptied.
        show(new Form("call"));
        assertTrue(Fonts.musicSuspended);
        assertEquals(1, Fonts.pendingTrack);
        assertNull(Fonts.players[1]);
        show(canvas);
        Image image = Image.createImage(Fonts.screenWidth, Fonts.screenHeight);
        canvas.repaintRequested = true;
        canvas.paint(image.getGraphics());
        int[] rgb = new int[Fonts.screenWidth * Fonts.screenHeight];
        image.getRGB(rgb, 0, Fonts.screenWidth, 0, 0, Fonts.screenWidth, Fonts.screenHeight);
        // After a paint, more than half a small line's worth of pixels, screenWidth ×
        // smallLineHeight / 2, must be in the colour 0x3BE3FF.
        assertTrue(MidletHarness.count(rgb, 0x3BE3FF) > Fonts.screenWidth * Fonts.smallLineHeight / 2);
        // Star clears the suspension at once. The pending track then goes back to -1 and track 1
        // restarts, which the wait below allows time for.
        MidletHarness.press('*');
        assertFalse(Fonts.musicSuspended);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Fonts.pendingTrack == -1 && Fonts.currentTrack == 1 && Fonts.currentPlayer.getState() == Player.STARTED;
            }
        });
    }

    @Test
    public void b_aDeliberateSwitchDoesNotSuspend() throws Exception {
        // A switch made through the canvas's own switchDisplay must not suspend. The 300 ms sleep
        // gives a wrongly triggered suspension time to show up.
        canvas.switchDisplay(new Form("other"));
        Thread.sleep(300);
        assertFalse(Fonts.musicSuspended);
        assertEquals(Player.STARTED, Fonts.currentPlayer.getState());
        // Puts the canvas back for the tests that follow.
        show(canvas);
    }

    @Test
    public void c_aNewTrackReplacesTheOldAndNonePlaysWithMusicOff() throws Exception {
        Player theme = Fonts.currentPlayer;
        // Starting track 10 closes the old theme player and frees slot 1.
        Fonts.playTrack(10, -1);
        assertEquals(10, Fonts.currentTrack);
        assertNull(Fonts.players[1]);
        assertEquals(Player.CLOSED, theme.getState());
        // With option 0 off, playTrack changes nothing: track 10 stays current and no player is
        // made for track 2. The flag is restored afterwards for later tests.
        Fonts.optionEnabled[0] = false;
        Fonts.playTrack(2, -1);
        assertEquals(10, Fonts.currentTrack);
        assertNull(Fonts.players[2]);
        Fonts.optionEnabled[0] = true;
    }

    @Test
    public void d_theLoadingScreenSpinsUntilCleared() throws Exception {
        GameUtils loading = GameUtils.createLoadingScreen(null);
        assertSame(loading, GameUtils.current);
        // Starting from a zeroed lastFrameTime, two advanceFrame calls must move the loading
        // screen on by exactly one frame.
        GameUtils.lastFrameTime = 0;
        GameUtils.advanceFrame();
        GameUtils.advanceFrame();
        assertEquals(1, loading.frame);
        Image image = Image.createImage(Fonts.screenWidth, Fonts.screenHeight);
        loading.paint(image.getGraphics());
        int[] rgb = new int[Fonts.screenWidth * Fonts.screenHeight];
        image.getRGB(rgb, 0, Fonts.screenWidth, 0, 0, Fonts.screenWidth, Fonts.screenHeight);
        // Each of the eight shades blended from 0x505050 toward 0xFFFFFF must appear in at least
        // one pixel of the painted spinner.
        for (int shade = 0; shade < 8; shade++) {
            assertTrue(MidletHarness.count(rgb, GameUtils.blendColor(0x505050, 0xFFFFFF, shade, 8)) > 0);
        }
        GameUtils.clearCurrent();
        assertNull(GameUtils.current);
    }
}
