// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

// A 4x4 matrix, row-major; the post* calls multiply on the right, as in the real API.
public class Transform {
    float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public Transform(Transform other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0F : 0.0F;
        }
    }

    // Copies a row-major matrix of 16 floats.
    public void set(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void postMultiply(Transform other) {
        float[] a = m, b = other.m, r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0F;
                for (int k = 0; k < 4; k++) {
                    sum += a[row * 4 + k] * b[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        m = r;
    }

    public void postTranslate(float tx, float ty, float tz) {
        postMultiply(of(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 }));
    }

    public void postScale(float sx, float sy, float sz) {
        postMultiply(of(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 }));
    }

    // angle in degrees about the axis (ax, ay, az); a zero axis is allowed only with a zero angle.
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0.0F) {
            return;
        }
        if (len == 0.0F) {
            throw new IllegalArgumentException();
        }
        float x = ax / len, y = ay / len, z = az / len;
        float c = (float) Math.cos(Math.toRadians(angle)), s = (float) Math.sin(Math.toRadians(angle)), t = 1.0F - c;
        postMultiply(of(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1 }));
    }

    private static Transform of(float[] matrix) {
        Transform t = new Transform();
        t.m = matrix;
        return t;
    }
}
