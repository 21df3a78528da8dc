// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    int[] stripLengths;

    // Explicit indices, used strip after strip.
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = new int[indices.length];
        System.arraycopy(indices, 0, this.indices, 0, indices.length);
        this.stripLengths = lengths(stripLengths);
    }

    // Implicit indices: consecutive vertices from firstIndex.
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.stripLengths = lengths(stripLengths);
        int count = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            count += stripLengths[i];
        }
        indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = firstIndex + i;
        }
    }

    private static int[] lengths(int[] stripLengths) {
        int[] copy = new int[stripLengths.length];
        System.arraycopy(stripLengths, 0, copy, 0, copy.length);
        return copy;
    }
}
