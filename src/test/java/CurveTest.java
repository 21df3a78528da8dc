import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Each kind of Curve, read from its stream form. */
public class CurveTest {
    /** A value curve: times, then the mode and values, then tension, bias and continuity for hermite. */
    static Curve values(int mode, float[] times, float[] values, float tension) throws Exception {
        return values(mode, times, values, tension, new float[times.length]);
    }

    static Curve values(int mode, float[] times, float[] values, float tension, float[] bias) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(times.length);
        write(out, times);
        out.writeByte(0);
        out.writeByte(mode);
        write(out, values);
        if (mode == 2) {
            for (int i = 0; i < times.length; i++) out.writeFloat(tension);
            write(out, bias);
            write(out, new float[times.length]);
        }
        return new Curve(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    static void write(DataOutputStream out, float[] values) throws Exception {
        for (int i = 0; i < values.length; i++) out.writeFloat(values[i]);
    }

    @Test
    public void toggleTakesTheLastPointAtOrBeforeTheTime() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        write(out, new float[] { 0, 5 });
        out.writeByte(1);
        out.writeBoolean(true);
        out.writeBoolean(false);
        Curve curve = new Curve(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(curve.flagAt(-1));
        assertTrue(curve.flagAt(4.9F));
        assertFalse(curve.flagAt(5));
        assertFalse(curve.flagAt(100));
    }

    @Test
    public void steppedHoldsEachValueUntilTheNextPoint() throws Exception {
        Curve curve = values(0, new float[] { 0, 10 }, new float[] { 5, 7 }, 0);
        assertEquals(5, curve.valueAt(-1), 0);
        assertEquals(5, curve.valueAt(9.9F), 0);
        assertEquals(7, curve.valueAt(10), 0);
    }

    @Test
    public void linearInterpolatesAndHoldsTheLastValue() throws Exception {
        Curve curve = values(1, new float[] { 0, 10 }, new float[] { 0, 100 }, 0);
        assertEquals(25, curve.valueAt(2.5F), 1e-4);
        assertEquals(100, curve.valueAt(20), 0);
        // A single point is constant whatever the mode.
        assertEquals(3, values(1, new float[] { 4 }, new float[] { 3 }, 0).valueAt(50), 0);
    }

    @Test
    public void hermiteFollowsItsTangentsAndClampsAtTheEnds() throws Exception {
        Curve curve = values(2, new float[] { 0, 1, 2 }, new float[] { 0, 1, 0 }, 0);
        // Catmull-Rom-like tangents overshoot the straight line (0.5) towards the peak.
        assertEquals(0.625F, curve.valueAt(0.5F), 1e-5);
        assertEquals(0.625F, curve.valueAt(1.5F), 1e-5);
        assertEquals(1, curve.valueAt(1), 1e-5);
        assertEquals(0, curve.valueAt(-1), 0);
        assertEquals(0, curve.valueAt(3), 0);
        // Tension 1 flattens the tangents, leaving the plain blend of the two values.
        assertEquals(0.5F, values(2, new float[] { 0, 1, 2 }, new float[] { 0, 1, 0 }, 1).valueAt(0.5F), 1e-5);
        // Bias on the peak tilts the tangent entering it towards the rising side, so the curve
        // comes in still climbing, below the unbiased 0.625.
        float[] bias = { 0, 0.5F, 0 };
        assertEquals(0.5625F, values(2, new float[] { 0, 1, 2 }, new float[] { 0, 1, 0 }, 0, bias).valueAt(0.5F), 1e-5);
        // Two points are linear.
        assertEquals(2.5F, values(2, new float[] { 0, 4 }, new float[] { 0, 10 }, 0).valueAt(1), 1e-5);
    }
}
