/*
 * As a MixerProvider, it offers one mixer, backed by a dynamic proxy whose invoke handles each
 * call by method name. The mixer reports a single source data line in 44.1 kHz, 16-bit, stereo,
 * signed little-endian PCM, and getLine returns a new proxied SourceDataLine. A line records
 * whether it is open and which format it was opened with, and write sleeps as long as the bytes
 * would take to play. Methods it does not name return false or zero for boolean, int, long and
 * float results, and null otherwise.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test-only sound output that discards what it is given at the pace it would play, so that the
 * MIDI players of the MIDP host start on a machine with no sound device.
 */
public final class NullAudio extends MixerProvider implements InvocationHandler {
    /**
     * An anonymous subclass, because the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("null", "tests", "discards sound", "1") {
    };
    private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);
    /**
     * Per-handler state. getMixer and getLine each create a new NullAudio, so every proxy has its
     * own open flag and format.
     */
    private AudioFormat format = FORMAT;
    private boolean open;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Mixer.class }, new NullAudio());
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Class type = method.getReturnType();
        DataLine.Info line = new DataLine.Info(SourceDataLine.class, FORMAT);
        if (name.equals("getMixerInfo")) {
            return INFO;
        } else if (name.equals("getSourceLineInfo")) {
            return new Line.Info[] { line };
        } else if (name.equals("getLineInfo")) {
            return line;
        } else if (name.equals("isLineSupported")) {
            // Only requests whose line class is SourceDataLine or one of its supertypes, such as
            // Line or DataLine, are supported.
            return Boolean.valueOf(((Line.Info) args[0]).getLineClass().isAssignableFrom(SourceDataLine.class));
        } else if (name.equals("getLine")) {
            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { SourceDataLine.class }, new NullAudio());
        } else if (name.equals("open")) {
            if (args != null && args.length > 0) {
                // Both open(format) and open(format, bufferSize) store the format. An open with no
                // arguments keeps the previous one.
                format = (AudioFormat) args[0];
            }
            open = true;
        } else if (name.equals("close")) {
            open = false;
        } else if (name.equals("isOpen")) {
            return Boolean.valueOf(open);
        } else if (name.equals("getFormat")) {
            return format;
        } else if (name.equals("write")) {
            int bytes = ((Integer) args[2]).intValue();
            // Sleeps as long as playback would take. For example, 4096 bytes at a frame size of 4
            // and 44100 frames per second give 4096000 / 176400 ≈ 23.2, which truncates to 23 ms.
            Thread.sleep((long) (bytes * 1000 / (format.getFrameSize() * format.getFrameRate())));
            return Integer.valueOf(bytes);
        } else if (name.equals("getBufferSize") || name.equals("available")) {
            return Integer.valueOf(4096);
        } else if (name.equals("getTargetLineInfo") || name.equals("getSourceLines") || name.equals("getTargetLines")
                || name.equals("getControls")) {
            // Empty arrays of the declared element type, such as Line.Info[0] or Control[0], so
            // callers can loop over them.
            return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
        } else if (name.equals("hashCode")) {
            // Identity-based hashCode and equals, so each proxy equals only itself.
            return Integer.valueOf(System.identityHashCode(proxy));
        } else if (name.equals("equals")) {
            return Boolean.valueOf(proxy == args[0]);
        } else if (name.equals("toString")) {
            return "NullAudio";
        }
        if (type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == int.class) {
            return Integer.valueOf(0);
        } else if (type == long.class) {
            return Long.valueOf(0);
        } else if (type == float.class) {
            return Float.valueOf(0);
        }
        return null;
    }
}
