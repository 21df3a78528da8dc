// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class World extends Group {
    Camera activeCamera;
    Background background;

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException();
        }
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }

    Object3D[] references() {
        Object3D[] children = super.references();
        Object3D[] refs = new Object3D[children.length + 2];
        System.arraycopy(children, 0, refs, 0, children.length);
        refs[children.length] = activeCamera;
        refs[children.length + 1] = background;
        return refs;
    }
}
