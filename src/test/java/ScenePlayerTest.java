/*
 * Sets up only the host's display, so that images and 3D rendering work, then tests ScenePlayer.
 * It uses the scene payloads bundled for each stage and a small ring scene built in memory. The
 * tests check that each stage's scene type sets the renderer environment of the same number and
 * renders through every frame. They check that scrolling types hold their last frame while travel
 * keeps growing, and that rings wrap their frame without resetting travel, except on stage 9. They
 * also check that rendering twice without an update leaves the camera unchanged, and that an
 * Orbiter with equal speeds turns at that speed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** ScenePlayer's frame and travel rules, and the scene each stage ships. */
public class ScenePlayerTest {
    static Graphics graphics;

    /** Only the MIDP host's display, which Image.createImage needs; the MIDlet is not started. */
    @BeforeClass
    public static void display() {
        // A minimal context with no display component, just enough for the device to initialise.
        EmulatorContext context = new EmulatorContext() {
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources come from the test classpath, so the game's images and level files can be
            // found.
            public InputStream getResourceAsStream(String name) { return ScenePlayerTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        // A MIDlet made on this thread becomes the host's current MIDlet, whose class finds the images.
        new MainMidlet();
        // A 176×208 offscreen target that every rendering test binds in turn.
        graphics = Image.createImage(176, 208).getGraphics();
    }

    /** The payload of level3d_NN.dat, read as SceneManager reads it. */
    static byte[] payload(int stage) throws Exception {
        // The name is built as level3d_0 plus the stage number, so stage 8 reads level3d_08.dat.
        DataInputStream in = new DataInputStream(ScenePlayerTest.class.getResourceAsStream("/level3d_0" + stage + ".dat"));
        // The leading int gives the payload length, and exactly that many bytes follow.
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        in.close();
        return data;
    }

    /** A ring scene (type 3) of four frames, its speed rising by 10 a frame from 0 at frame 0. */
    static byte[] rings() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A scene type byte of 3, a false flag, then a frame count of 4.
        out.writeByte(3);
        out.writeBoolean(false);
        out.writeInt(4);
        // fov, pitch, yaw, roll, x, y, z: one stepped point each
        for (int i = 0; i < 7; i++) {
            out.writeInt(1);
            out.writeFloat(0);
            out.writeByte(0);
            out.writeByte(0);
            // Only the first track, fov, gets the value 60. The others are all 0.
            out.writeFloat(i == 0 ? 60 : 0);
        }
        // The two-point speed track holds 0 at frame 0 and 30 at frame 3, which gives the 10 per
        // frame used by the ring tests.
        out.writeInt(2);
        out.writeFloat(0);
        out.writeFloat(3);
        out.writeByte(0);
        out.writeByte(1);
        out.writeFloat(0);
        out.writeFloat(30);
        return bytes.toByteArray();
    }

    static void updates(ScenePlayer player, int n) {
        for (int i = 0; i < n; i++) {
            player.update();
        }
    }

    @Test
    public void eachStageRunsItsSceneTypeToTheEndOfItsTracks() throws Exception {
        // The expected scene type of each stage, 0 to 8.
        int[] types = { 0, 0, 0, 1, 1, 1, 2, 2, 3 };
        Graphics3D g3d = Graphics3D.getInstance();
        for (int stage = 0; stage < types.length; stage++) {
            ScenePlayer player = new ScenePlayer(stage, payload(stage));
            assertEquals(types[stage], player.sceneType);
            // Each type sets the environment of its own number.
            assertEquals(types[stage], SceneRenderer.environment);
            // frameCount + 1 updates, so the last one runs past the end of the tracks.
            for (int i = 0; i <= player.frameCount; i++) {
                player.update();
                g3d.bindTarget(graphics);
                player.render(g3d);
                g3d.releaseTarget();
            }
            player.dispose(g3d);
        }
    }

    @Test
    public void scrollingTypesHoldTheLastFrameAndKeepAddingItsSpeed() throws Exception {
        ScenePlayer player = new ScenePlayer(0, payload(0));
        updates(player, player.frameCount + 5);
        // After frameCount + 5 updates, the frame is held at the last index. Travel equals the
        // number of updates times the speed at that last frame.
        assertEquals(player.frameCount - 1, player.frame);
        assertEquals((player.frameCount + 5) * player.speedTrack.valueAt(player.frameCount - 1), player.travel, 1e-3);
    }

    @Test
    public void ringsLoopTheFrameWithoutResettingTravel() throws Exception {
        ScenePlayer player = new ScenePlayer(8, rings());
        updates(player, 3);
        assertEquals(3, player.frame);
        // Updates 1 to 3 reach frames 1, 2 and 3 at speeds 10, 20 and 30, so travel is 60.
        assertEquals(10 + 20 + 30, player.travel, 1e-4);
        player.update();
        // The fourth update wraps to frame 1 and adds its speed of 10 to the 60 already travelled,
        // giving 70.
        assertEquals(1, player.frame);
        assertEquals(70, player.travel, 1e-4);
    }

    /** The camera's transform, read from the stand-in's matrix. */
    static float[] matrix(ScenePlayer player) throws Exception {
        // Reads Transform's private float array m by reflection. The copy keeps a later render
        // from changing the values being compared.
        java.lang.reflect.Field m = javax.microedition.m3g.Transform.class.getDeclaredField("m");
        m.setAccessible(true);
        return (float[]) ((float[]) m.get(player.cameraTransform)).clone();
    }

    @Test
    public void ringsKeepTheCameraWhenRenderedAgainWithoutAnUpdate() throws Exception {
        ScenePlayer player = new ScenePlayer(8, rings());
        player.update();
        float[] camera = matrix(player);
        Graphics3D g3d = Graphics3D.getInstance();
        for (int i = 0; i < 2; i++) {
            g3d.bindTarget(graphics);
            player.render(g3d);
            g3d.releaseTarget();
            assertArrayEquals(camera, matrix(player), 0);
        }
        player.dispose(g3d);
    }

    @Test
    public void orbitersWithEqualSpeedsTurnAtThatSpeed() {
        // Both speed arguments are 5, so the speed's magnitude must be 5. The sign is not checked.
        assertEquals(5, Math.abs(new Orbiter(1, 7, 5, 5, 0, 10, 0).speed), 0);
    }

    @Test
    public void levelNineRestartsTravelWhenTheFrameWraps() throws Exception {
        // The same ring scene under stage 9: after four updates the wrap to frame 1 has reset
        // travel, leaving only frame 1's speed of 10.
        ScenePlayer player = new ScenePlayer(9, rings());
        updates(player, 4);
        assertEquals(1, player.frame);
        assertEquals(10, player.travel, 1e-4);
    }
}
