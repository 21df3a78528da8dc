// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    boolean alphaWriteEnabled = true;
    boolean colorWriteEnabled = true;
    boolean depthTestEnabled = true;
    boolean depthWriteEnabled = true;
    float depthOffsetFactor;
    float depthOffsetUnits;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWriteEnabled = enable;
    }

    public void setColorWriteEnable(boolean enable) {
        colorWriteEnabled = enable;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTestEnabled = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWriteEnabled = enable;
    }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }
}
