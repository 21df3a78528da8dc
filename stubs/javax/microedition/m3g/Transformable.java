// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float[] translation = { 0.0F, 0.0F, 0.0F };
    float[] scale = { 1.0F, 1.0F, 1.0F };
    float orientationAngle;
    float[] orientationAxis = { 0.0F, 0.0F, 1.0F };
    Transform transform = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        translation = new float[] { tx, ty, tz };
    }

    public void setScale(float sx, float sy, float sz) {
        scale = new float[] { sx, sy, sz };
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientationAngle = angle;
        orientationAxis = new float[] { ax, ay, az };
    }

    // A copy is kept; null means identity.
    public void setTransform(Transform transform) {
        this.transform = transform == null ? new Transform() : new Transform(transform);
    }
}
