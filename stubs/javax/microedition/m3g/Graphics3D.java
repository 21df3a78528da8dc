// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// Checks the calls as the real API does (a bound target, a camera, a target bound once) and
// clears a bound Graphics with a Background's colour; it draws no geometry.
public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private Camera camera;
    private Transform cameraTransform;
    private int lightCount;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    // The stand-in accepts both settings, so it reports both as supported.
    public static Hashtable getProperties() {
        Hashtable props = new Hashtable();
        props.put("supportMipmapping", Boolean.TRUE);
        props.put("supportPerspectiveCorrection", Boolean.TRUE);
        return props;
    }

    // target is an lcdui Graphics or an Image2D.
    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (!(target instanceof Graphics) && !(target instanceof Image2D)) {
            throw new IllegalArgumentException();
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = target;
    }

    public void releaseTarget() {
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
        target = null;
    }

    public void clear(Background background) {
        checkTarget();
        if (target instanceof Graphics && (background == null || background.colorClearEnabled)) {
            Graphics g = (Graphics) target;
            g.setColor(background == null ? 0 : background.color & 0xFFFFFF);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
    }

    // Copies of the camera's and lights' transforms are taken, as in the real API.
    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform = transform == null ? new Transform() : new Transform(transform);
    }

    public int addLight(Light light, Transform transform) {
        if (light == null) {
            throw new NullPointerException();
        }
        return lightCount++;
    }

    public void resetLights() {
        lightCount = 0;
    }

    public void render(World world) {
        if (world == null) {
            throw new NullPointerException();
        }
        checkTarget();
        if (world.activeCamera == null) {
            throw new IllegalStateException("the world has no active camera");
        }
        clear(world.background);
    }

    public void render(Node node, Transform transform) {
        if (node == null) {
            throw new NullPointerException();
        }
        checkDraw();
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
        if (vertices == null || triangles == null || appearance == null) {
            throw new NullPointerException();
        }
        checkDraw();
    }

    private void checkDraw() {
        checkTarget();
        if (camera == null) {
            throw new IllegalStateException("no camera is set");
        }
    }

    private void checkTarget() {
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
    }
}
