// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;
    public static final int OMNI = 130;

    int mode = DIRECTIONAL;
    int color = 0xFFFFFF;
    float intensity = 1.0F;

    public void setMode(int mode) {
        this.mode = mode;
    }

    // Only the RGB bits are kept.
    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
