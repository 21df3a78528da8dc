// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    boolean parallel;
    float fovyOrHeight;
    float aspectRatio;
    float near;
    float far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        set(false, fovy, aspectRatio, near, far);
    }

    public void setParallel(float height, float aspectRatio, float near, float far) {
        set(true, height, aspectRatio, near, far);
    }

    private void set(boolean parallel, float fovyOrHeight, float aspectRatio, float near, float far) {
        this.parallel = parallel;
        this.fovyOrHeight = fovyOrHeight;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
