/*
 * Reads a placed node's transform, group id, packed animation values, optional extra scale and a
 * Curve from a stream in that fixed order, then draws it when the curve's flag is set at a frame.
 * The node field stays null until assigned, and render skips the node while it is null.
 */
import java.io.DataInputStream;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class SceneNode {
    public Node node;
    public Transform transform;
    public int groupId;
    public short animSpeed;
    public short animOffset;
    public Curve lod;

    public SceneNode(DataInputStream in) throws Exception {
        this.transform = new Transform();
        float tx = in.readFloat(), ty = in.readFloat(), tz = in.readFloat();
        float rx = in.readFloat(), ry = in.readFloat(), rz = in.readFloat();
        float sx = in.readFloat(), sy = in.readFloat(), sz = in.readFloat();
        
        transform.postScale(sx, sy, sz);
        // Division by the scale cancels the preceding postScale, so the node ends up offset by
        // exactly tx, ty, tz.
        transform.postTranslate(tx / sx, ty / sy, tz / sz);
        transform.postRotate(rz, 0.0F, 0.0F, 1.0F);
        transform.postRotate(ry, 0.0F, 1.0F, 0.0F);
        transform.postRotate(rx, 1.0F, 0.0F, 0.0F);
        
        this.groupId = in.readInt();
        int animData = in.readInt();
        // Low 16 bits give speed, high 16 bits offset; 0x0002000A gives speed 10, offset 2.
        this.animSpeed = (short) (animData & 0xFFFF);
        this.animOffset = (short) (animData >> 16);

        byte hasExtraTransform = in.readByte();
        if (hasExtraTransform == 1) {
            float sx2 = in.readFloat();
            float sy2 = in.readFloat();
            float sz2 = in.readFloat();
            transform.postScale(sx2, sy2, sz2);
        }
        
        this.lod = new Curve(in);
    }

    public final void render(Graphics3D g3d, float frame, Transform parentTransform) {
        if (this.lod.flagAt(frame) && this.node != null) {
            ScenePlayer.renderedCount++;
            Transform finalTransform = new Transform(parentTransform);
            finalTransform.postMultiply(this.transform);
            if (this.animSpeed != 0) {
                // Animation time is (frame + offset) * speed; frame 5, offset 2, speed 10 gives
                // 70.
                this.node.animate((int) ((frame + this.animOffset) * this.animSpeed));
            }
            g3d.render(this.node, finalTransform);
        }
    }
}
