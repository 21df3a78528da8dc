// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class Material extends Object3D {
    int ambientColor = 0x00333333;
    int diffuseColor = 0xFFCCCCCC;
    int emissiveColor;
    int specularColor;
    float shininess;

    // target is a mask of 1024 (ambient), 2048 (diffuse), 4096 (emissive) and 8192 (specular).
    public void setColor(int target, int argb) {
        if ((target & 1024) != 0) ambientColor = argb;
        if ((target & 2048) != 0) diffuseColor = argb;
        if ((target & 4096) != 0) emissiveColor = argb;
        if ((target & 8192) != 0) specularColor = argb;
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }
}
