import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Boots the real MIDlet under the MIDP host and plays keys on its canvas. */
public final class MidletHarness {
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static Fonts canvas;

    /** Starts MainMidlet with game.jad and the given extra property lines; waits for its canvas. */
    public static Fonts boot(String... properties) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(Paths.get("game.jad")), "UTF-8"));
        for (int i = 0; i < properties.length; i++) {
            out.write(properties[i] + "\n");
        }
        out.close();
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "MainMidlet" });
        waitFor(new Condition() {
            public boolean holds() {
                return MainMidlet.canvas != null;
            }
        });
        canvas = MainMidlet.canvas;
        // Keys pressed before the canvas is shown are dropped by its showNotify.
        for (int i = 0; i < 100 && !canvas.isShown(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        return canvas;
    }

    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases each key, a few frames apart. */
    public static void press(int... keyCodes) throws Exception {
        for (int i = 0; i < keyCodes.length; i++) {
            canvas.keyPressed(keyCodes[i]);
            Thread.sleep(150);
            canvas.keyReleased(keyCodes[i]);
            Thread.sleep(200);
        }
    }

    /** Waits until the loop shows a screen of the given class. */
    public static GameUtils screen(final Class type) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return type.isInstance(canvas.screen);
            }
        });
        return canvas.screen;
    }

    /** Colours of what the current screen paints. */
    public static int[] paint() {
        Image image = Image.createImage(Fonts.screenWidth, Fonts.screenHeight);
        synchronized (canvas) {
            canvas.screen.paint(image.getGraphics());
        }
        int[] rgb = new int[Fonts.screenWidth * Fonts.screenHeight];
        image.getRGB(rgb, 0, Fonts.screenWidth, 0, 0, Fonts.screenWidth, Fonts.screenHeight);
        return rgb;
    }

    public static int count(int[] rgb, int colour) {
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == colour) {
                n++;
            }
        }
        return n;
    }

    /**
     * Boots to the main menu, then parks the loop on an empty screen so that a test can run the
     * game's own objects frame by frame.
     */
    public static Game idleGame() throws Exception {
        boot();
        screen(MenuController.class);
        canvas.screen = new GameUtils();
        Thread.sleep(200);
        return Sprite.metagame;
    }

    /** Runs the given number of updates on the game's sprites. */
    public static void ticks(Game game, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }
}
