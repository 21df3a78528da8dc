// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class Fog extends Object3D {
    float near;
    float far = 1.0F;
    int color;

    public void setLinear(float near, float far) {
        this.near = near;
        this.far = far;
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }
}
