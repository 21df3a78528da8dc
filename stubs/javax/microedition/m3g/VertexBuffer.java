// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    VertexArray positions;
    float positionScale = 1.0F;
    float[] positionBias;
    VertexArray normals;
    // The stand-in has one texture unit.
    VertexArray texCoords;
    float texCoordScale = 1.0F;
    float[] texCoordBias;
    int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        if (index != 0) {
            throw new IndexOutOfBoundsException();
        }
        this.texCoords = texCoords;
        texCoordScale = scale;
        texCoordBias = bias;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    Object3D[] references() {
        return new Object3D[] { positions, normals, texCoords };
    }
}
