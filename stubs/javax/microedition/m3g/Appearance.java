// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    CompositingMode compositingMode;
    Fog fog;
    PolygonMode polygonMode;
    Material material;
    // The stand-in has one texture unit.
    Texture2D[] textures = new Texture2D[1];

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    Object3D[] references() {
        return new Object3D[] { compositingMode, fog, polygonMode, material, textures[0] };
    }
}
