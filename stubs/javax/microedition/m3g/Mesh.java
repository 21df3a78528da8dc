// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    // One submesh per index buffer; appearances may be null or hold nulls.
    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        if (vertices == null || submeshes == null) {
            throw new NullPointerException();
        }
        if (submeshes.length == 0 || (appearances != null && appearances.length < submeshes.length)) {
            throw new IllegalArgumentException();
        }
        this.vertices = vertices;
        this.submeshes = new IndexBuffer[submeshes.length];
        this.appearances = new Appearance[submeshes.length];
        for (int i = 0; i < submeshes.length; i++) {
            if (submeshes[i] == null) {
                throw new NullPointerException();
            }
            this.submeshes[i] = submeshes[i];
            this.appearances[i] = appearances == null ? null : appearances[i];
        }
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    Object3D[] references() {
        Object3D[] refs = new Object3D[1 + submeshes.length * 2];
        refs[0] = vertices;
        System.arraycopy(submeshes, 0, refs, 1, submeshes.length);
        System.arraycopy(appearances, 0, refs, 1 + submeshes.length, appearances.length);
        return refs;
    }
}
