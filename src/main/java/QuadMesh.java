/*
 * Builds one fixed twelve-vertex mesh from a LaneSet. Each position is the source vertex plus a
 * per-vertex offset, scaled on each axis and stored as 16-bit coordinates. Texture coordinates,
 * normals and appearance come from the LaneSet. The constructor fills the vertex buffer once, and
 * render draws it with the shared strip array.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class QuadMesh
{
    private VertexBuffer vertexBuffer;

    public static final int[] sequence = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    /**
     * Two strips of six vertices over indices 0 to 11, giving four triangles each.
     */
    public static final int[] stripLengths = { 6, 6 };

    public static final TriangleStripArray stripArray = new TriangleStripArray(sequence, stripLengths);

    public float frameHeight;

    public LaneSet source;

    public QuadMesh(LaneSet src, int[] offsetsA, int[] offsetsB, float scaleX, float scaleY, float scaleZ)
    {
        vertexBuffer = new VertexBuffer();

        source = src;
        // Source height in scaled units; height 10 with scaleY 2 gives 20.
        frameHeight = (src.height * scaleY);

        VertexArray positions = new VertexArray(12, 3, 2);
        short[] coords = new short[36];

        // Odd vertices are offset by offsetsB, even ones by offsetsA shifted one vertex ahead.
        for (int i = 0; i < 12; i++) {
            int xi = i * 3;
            short x; short y; short z;
            if ((i & 0x1) == 1)
            {
                x = (short)((src.vertices[xi] + offsetsB[xi]) * scaleX);
                y = (short)((src.vertices[(xi + 1)] + offsetsB[(xi + 1)]) * scaleY);
                z = (short)((src.vertices[(xi + 2)] + offsetsB[(xi + 2)]) * scaleZ);
            }
            else
            {
                // Even vertex i reads the offsetsA entries of vertex i+1, so vertex 0 uses
                // offsetsA[3..5]. Both offset arrays need 36 entries, and the short cast truncates
                // the scaled float.
                x = (short)((src.vertices[xi] + offsetsA[(xi + 3)]) * scaleX);
                y = (short)((src.vertices[(xi + 1)] + offsetsA[(xi + 4)]) * scaleY);
                z = (short)((src.vertices[(xi + 2)] + offsetsA[(xi + 5)]) * scaleZ);
            }
            coords[xi] = x; coords[(xi + 1)] = y; coords[(xi + 2)] = z;
        }
        positions.set(0, 12, coords);

        vertexBuffer.setPositions(positions, 1.0F, null);
        vertexBuffer.setTexCoords(0, src.texCoords, 1.0F / src.texScale, null);
        vertexBuffer.setNormals(LaneSet.normals);

        GameUtils.advanceFrame();
    }

    public final void render(Graphics3D g3d, Transform transform)
    {
        g3d.render(vertexBuffer, stripArray, source.appearance, transform);
    }
}
