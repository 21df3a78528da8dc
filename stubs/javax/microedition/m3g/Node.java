// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    boolean renderingEnabled = true;
    boolean pickingEnabled = true;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public void setPickingEnable(boolean enable) {
        pickingEnabled = enable;
    }
}
