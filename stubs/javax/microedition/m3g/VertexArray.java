// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    int vertexCount;
    int componentCount;
    int componentSize;
    byte[] bytes;
    short[] shorts;

    // componentSize is 1 (byte components) or 2 (short components).
    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (componentSize != 1 && componentSize != 2) {
            throw new IllegalArgumentException();
        }
        vertexCount = numVertices;
        componentCount = numComponents;
        this.componentSize = componentSize;
        if (componentSize == 1) {
            bytes = new byte[numVertices * numComponents];
        } else {
            shorts = new short[numVertices * numComponents];
        }
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        if (bytes == null) {
            throw new IllegalStateException();
        }
        System.arraycopy(values, 0, bytes, firstVertex * componentCount, numVertices * componentCount);
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        if (shorts == null) {
            throw new IllegalStateException();
        }
        System.arraycopy(values, 0, shorts, firstVertex * componentCount, numVertices * componentCount);
    }
}
