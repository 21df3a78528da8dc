// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FILTER_LINEAR = 209;
    public static final int FUNC_REPLACE = 228;

    Image2D image;
    // 227 is modulate blending; 208 and 210 are base-level and nearest filtering, the defaults.
    int blending = 227;
    int levelFilter = 208;
    int imageFilter = 210;

    // As in the real API, both sides of the image must be powers of two.
    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (image.width <= 0 || (image.width & (image.width - 1)) != 0
                || image.height <= 0 || (image.height & (image.height - 1)) != 0) {
            throw new IllegalArgumentException("image size is not a power of two");
        }
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setBlending(int func) {
        blending = func;
    }

    Object3D[] references() {
        return new Object3D[] { image };
    }
}
