// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;

    // 160 is back-face culling and 165 smooth shading, the defaults.
    int culling = 160;
    int shading = 165;
    boolean perspectiveCorrectionEnabled;

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrectionEnabled = enable;
    }
}
