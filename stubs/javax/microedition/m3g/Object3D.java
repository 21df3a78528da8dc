// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    // The objects this one refers to, walked by find.
    Object3D[] references() {
        return new Object3D[0];
    }

    // Returns this object or the first object reachable from it whose user ID matches, or null.
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Object3D[] refs = references();
        for (int i = 0; i < refs.length; i++) {
            Object3D found = refs[i] == null ? null : refs[i].find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // The stand-in has no animation tracks, so nothing changes and the state stays valid forever.
    public final int animate(int time) {
        return Integer.MAX_VALUE;
    }
}
