// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class Material extends Object3D {
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    int ambientColor = 0x00333333;
    int diffuseColor = 0xFFCCCCCC;
    int emissiveColor;
    int specularColor;
    float shininess;

    // target is a mask of AMBIENT, DIFFUSE, EMISSIVE and SPECULAR.
    public void setColor(int target, int argb) {
        if ((target & AMBIENT) != 0) ambientColor = argb;
        if ((target & DIFFUSE) != 0) diffuseColor = argb;
        if ((target & EMISSIVE) != 0) emissiveColor = argb;
        if ((target & SPECULAR) != 0) specularColor = argb;
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }
}
