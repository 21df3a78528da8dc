// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGB = 99;

    int format;
    int width;
    int height;

    // image is an lcdui Image; the stand-in keeps its format and size, not its pixels.
    public Image2D(int format, Object image) {
        Image source = (Image) image;
        this.format = format;
        this.width = source.getWidth();
        this.height = source.getHeight();
    }
}
