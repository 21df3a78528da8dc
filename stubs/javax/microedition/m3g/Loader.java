// Plain stand-in for the M3G (JSR-184) API, used because no package registry serves one.
// It holds only the members this game calls; it keeps what is set on it and draws nothing.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a small subset of the M3G file format and builds the objects it declares.
 *
 * <p>All numbers are little-endian; a Boolean is one byte 0 or 1; a reference (ObjectIndex) is a
 * UInt32 counting the file's objects from 1 (the header), 0 meaning null, and may only point
 * back to an object already read. The file is:
 * <pre>
 * identifier   AB 4A 53 52 31 38 34 BB 0D 0A 1A 0A
 * sections     CompressionScheme Byte (only 0, uncompressed), TotalSectionLength UInt32 (the
 *              whole section), UncompressedLength UInt32 (the objects), objects, Checksum UInt32
 *              (Adler-32 of the section up to the checksum)
 * object       ObjectType Byte, Length UInt32, data
 * </pre>
 * The first object is the header (type 0): version Byte 1, Byte 0; hasExternalReferences Boolean
 * (only false); TotalFileSize UInt32 (must match the data); ApproximateContentSize UInt32;
 * AuthoringField, a zero-terminated UTF-8 string.
 *
 * <p>Every other object starts with the Object3D fields: userID UInt32; an animation track count
 * UInt32 (only 0: there are no animation objects); a user parameter count UInt32 and that many
 * (id UInt32, length UInt32, bytes), which are skipped. Nodes (Group, World, Mesh, Camera, Light)
 * then hold the Transformable fields (hasComponentTransform Boolean, then translation 3 Float32,
 * scale 3 Float32, orientation angle Float32 and axis 3 Float32; hasGeneralTransform Boolean, then
 * 16 Float32 row by row) and the Node fields (enableRendering Boolean, enablePicking Boolean,
 * alphaFactor Byte and scope UInt32, both skipped, hasAlignment Boolean, only false). Object types:
 * <pre>
 *  3 Appearance         layer Byte (skipped), compositingMode, fog, polygonMode, material (each
 *                       a reference, only 0: none of them is read from a file), texture count
 *                       UInt32 (only 0)
 *  5 Camera             projection Byte: 49 parallel or 50 perspective, then height or fovy,
 *                       aspect ratio, near, far as Float32
 *  9 Group              child count UInt32, child references
 * 11 TriangleStripArray encoding Byte (only 0), first index UInt32, strip count UInt32, lengths
 *                       UInt32 each
 * 12 Light              attenuation 3 Float32 (skipped), colour RGB 3 bytes, mode Byte,
 *                       intensity Float32, spot angle and exponent Float32 (skipped)
 * 14 Mesh               vertex buffer reference, submesh count UInt32, then per submesh an index
 *                       buffer reference and an appearance reference
 * 20 VertexArray        component size Byte (1 or 2), component count Byte, encoding Byte (only
 *                       0), vertex count UInt16, then the components as Byte or Int16
 * 21 VertexBuffer       default colour RGBA 4 bytes, positions reference, position bias 3 Float32,
 *                       position scale Float32, normals reference, colours reference (only 0),
 *                       texture coordinate array count UInt32 (0 or 1), then per array a
 *                       reference, bias 3 Float32 and scale Float32
 * 22 World              the Group fields, then active camera and background (only 0) references
 * </pre>
 * load returns the objects no other object refers to, in file order.
 */
public class Loader {
    private static final byte[] IDENTIFIER = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

    private final byte[] data;
    private final int offset;
    private int pos;
    // Index 0 stands for the null reference and index 1 for the header.
    private final Vector objects = new Vector();
    private final Hashtable referenced = new Hashtable();

    private Loader(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
        this.pos = offset;
    }

    // Only names starting with '/' are resolved, as resources from the class path (the jar root).
    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        InputStream in = name.startsWith("/") ? Loader.class.getResourceAsStream(name) : null;
        if (in == null) {
            throw new IOException("cannot open " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return load(out.toByteArray(), 0);
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (data == null) {
            throw new NullPointerException();
        }
        try {
            return new Loader(data, offset).readFile();
        } catch (RuntimeException e) {
            throw new IOException("invalid M3G data: " + e);
        }
    }

    private Object3D[] readFile() throws IOException {
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (data[pos++] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        objects.addElement(new Object());
        while (pos < data.length) {
            readSection();
        }
        if (objects.size() < 2) {
            throw new IOException("no header");
        }
        Vector roots = new Vector();
        for (int i = 2; i < objects.size(); i++) {
            if (!referenced.containsKey(objects.elementAt(i))) {
                roots.addElement(objects.elementAt(i));
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private void readSection() throws IOException {
        int start = pos;
        if (u8() != 0) {
            throw new IOException("compressed sections are not supported");
        }
        int total = u32();
        int length = u32();
        int end = pos + length;
        if (start + total != end + 4 || end + 4 > data.length) {
            throw new IOException("bad section length");
        }
        int a = 1, b = 0;
        for (int i = start; i < end; i++) {
            a = (a + (data[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        while (pos < end) {
            readObject();
        }
        if (pos != end || u32() != ((b << 16) | a)) {
            throw new IOException("bad section");
        }
    }

    private void readObject() throws IOException {
        int type = u8();
        int length = u32();
        int end = pos + length;
        if ((type == 0) != (objects.size() == 1)) {
            throw new IOException("the header must be the first object, and only it");
        }
        Object o;
        switch (type) {
        case 0:
            o = readHeader();
            break;
        case 3:
            o = readAppearance();
            break;
        case 5:
            o = readCamera();
            break;
        case 9:
            o = readGroup(new Group());
            break;
        case 11:
            o = readTriangleStripArray();
            break;
        case 12:
            o = readLight();
            break;
        case 14:
            o = readMesh();
            break;
        case 20:
            o = readVertexArray();
            break;
        case 21:
            o = readVertexBuffer();
            break;
        case 22:
            o = readWorld();
            break;
        default:
            throw new IOException("object type " + type + " is not supported");
        }
        if (pos != end) {
            throw new IOException("object " + objects.size() + " has a bad length");
        }
        objects.addElement(o);
    }

    private Object readHeader() throws IOException {
        if (u8() != 1 || u8() != 0 || u8() != 0) {
            throw new IOException("only version 1.0 without external references is supported");
        }
        if (u32() != data.length - offset) {
            throw new IOException("bad file size");
        }
        u32();
        while (data[pos++] != 0) {
        }
        return new Object();
    }

    private int readObject3D() throws IOException {
        int userID = u32();
        if (u32() != 0) {
            throw new IOException("animation tracks are not supported");
        }
        for (int count = u32(); count > 0; count--) {
            u32();
            pos += u32();
        }
        return userID;
    }

    private void readNode(Node node) throws IOException {
        node.userID = readObject3D();
        if (bool()) {
            node.setTranslation(f32(), f32(), f32());
            node.setScale(f32(), f32(), f32());
            node.setOrientation(f32(), f32(), f32(), f32());
        }
        if (bool()) {
            float[] matrix = new float[16];
            for (int i = 0; i < 16; i++) {
                matrix[i] = f32();
            }
            Transform t = new Transform();
            t.set(matrix);
            node.setTransform(t);
        }
        node.setRenderingEnable(bool());
        node.setPickingEnable(bool());
        u8();
        u32();
        if (bool()) {
            throw new IOException("node alignment is not supported");
        }
    }

    private Group readGroup(Group group) throws IOException {
        readNode(group);
        for (int count = u32(); count > 0; count--) {
            group.addChild((Node) ref(Node.class, false));
        }
        return group;
    }

    private World readWorld() throws IOException {
        World world = (World) readGroup(new World());
        Camera camera = (Camera) ref(Camera.class, true);
        if (camera != null) {
            world.setActiveCamera(camera);
        }
        world.setBackground((Background) ref(Background.class, true));
        return world;
    }

    private Camera readCamera() throws IOException {
        Camera camera = new Camera();
        readNode(camera);
        int projection = u8();
        if (projection == 49) {
            camera.setParallel(f32(), f32(), f32(), f32());
        } else if (projection == 50) {
            camera.setPerspective(f32(), f32(), f32(), f32());
        } else {
            throw new IOException("camera projection " + projection + " is not supported");
        }
        return camera;
    }

    private Light readLight() throws IOException {
        Light light = new Light();
        readNode(light);
        pos += 12;
        light.setColor(u8() << 16 | u8() << 8 | u8());
        light.setMode(u8());
        light.setIntensity(f32());
        pos += 8;
        return light;
    }

    private Mesh readMesh() throws IOException {
        // The node fields come before the mesh's own, so they are read into a scratch node.
        Group scratch = new Group();
        readNode(scratch);
        VertexBuffer vertices = (VertexBuffer) ref(VertexBuffer.class, false);
        int count = u32();
        IndexBuffer[] submeshes = new IndexBuffer[count];
        Appearance[] appearances = new Appearance[count];
        for (int i = 0; i < count; i++) {
            submeshes[i] = (IndexBuffer) ref(IndexBuffer.class, false);
            appearances[i] = (Appearance) ref(Appearance.class, true);
        }
        Mesh mesh = new Mesh(vertices, submeshes, appearances);
        mesh.userID = scratch.userID;
        mesh.translation = scratch.translation;
        mesh.scale = scratch.scale;
        mesh.orientationAngle = scratch.orientationAngle;
        mesh.orientationAxis = scratch.orientationAxis;
        mesh.transform = scratch.transform;
        mesh.setRenderingEnable(scratch.renderingEnabled);
        mesh.setPickingEnable(scratch.pickingEnabled);
        return mesh;
    }

    private Appearance readAppearance() throws IOException {
        Appearance appearance = new Appearance();
        appearance.userID = readObject3D();
        u8();
        appearance.setCompositingMode((CompositingMode) ref(CompositingMode.class, true));
        appearance.setFog((Fog) ref(Fog.class, true));
        appearance.setPolygonMode((PolygonMode) ref(PolygonMode.class, true));
        appearance.setMaterial((Material) ref(Material.class, true));
        if (u32() != 0) {
            throw new IOException("textures in files are not supported");
        }
        return appearance;
    }

    private VertexArray readVertexArray() throws IOException {
        int userID = readObject3D();
        int size = u8();
        int components = u8();
        if (u8() != 0) {
            throw new IOException("delta-encoded vertex arrays are not supported");
        }
        int count = u8() | u8() << 8;
        VertexArray array = new VertexArray(count, components, size);
        if (size == 1) {
            byte[] values = new byte[count * components];
            for (int i = 0; i < values.length; i++) {
                values[i] = (byte) u8();
            }
            array.set(0, count, values);
        } else {
            short[] values = new short[count * components];
            for (int i = 0; i < values.length; i++) {
                values[i] = (short) (u8() | u8() << 8);
            }
            array.set(0, count, values);
        }
        array.userID = userID;
        return array;
    }

    private VertexBuffer readVertexBuffer() throws IOException {
        VertexBuffer buffer = new VertexBuffer();
        buffer.userID = readObject3D();
        int r = u8(), g = u8(), b = u8(), a = u8();
        buffer.setDefaultColor(a << 24 | r << 16 | g << 8 | b);
        VertexArray positions = (VertexArray) ref(VertexArray.class, true);
        float[] bias = { f32(), f32(), f32() };
        buffer.setPositions(positions, f32(), bias);
        buffer.setNormals((VertexArray) ref(VertexArray.class, true));
        if (ref(VertexArray.class, true) != null) {
            throw new IOException("vertex colours are not supported");
        }
        for (int i = 0, count = u32(); i < count; i++) {
            VertexArray texCoords = (VertexArray) ref(VertexArray.class, true);
            float[] texBias = { f32(), f32(), f32() };
            buffer.setTexCoords(i, texCoords, f32(), texBias);
        }
        return buffer;
    }

    private TriangleStripArray readTriangleStripArray() throws IOException {
        int userID = readObject3D();
        if (u8() != 0) {
            throw new IOException("explicit strip indices are not supported");
        }
        int first = u32();
        int[] lengths = new int[u32()];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = u32();
        }
        TriangleStripArray strips = new TriangleStripArray(first, lengths);
        strips.userID = userID;
        return strips;
    }

    // Resolves a reference to an object already read, of the expected class.
    private Object ref(Class expected, boolean nullable) throws IOException {
        int index = u32();
        if (index == 0 && nullable) {
            return null;
        }
        if (index <= 1 || index >= objects.size() || !expected.isInstance(objects.elementAt(index))) {
            throw new IOException("bad reference " + index + " in object " + objects.size());
        }
        Object o = objects.elementAt(index);
        referenced.put(o, o);
        return o;
    }

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int u32() {
        return u8() | u8() << 8 | u8() << 16 | u8() << 24;
    }

    private boolean bool() throws IOException {
        int b = u8();
        if (b > 1) {
            throw new IOException("bad Boolean");
        }
        return b == 1;
    }

    private float f32() {
        return Float.intBitsToFloat(u32());
    }
}
