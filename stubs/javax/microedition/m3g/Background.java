// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;
    boolean colorClearEnabled = true;
    boolean depthClearEnabled = true;

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClearEnabled = enable;
    }
}
