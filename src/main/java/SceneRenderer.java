/*
 * Draws M3G scenes loaded from files, with optional colour fades, and keeps a per-environment
 * cache of textures and nodes. loadScene loads a World, activates a camera by user ID and sets its
 * background. advance steps time and animates the world, and render draws the world and any fades
 * through a shared screen-sized quad. When no world is set, render lets a ScenePlayer model draw
 * instead. The Graphics3D, view size, overlay objects and environment cache are static and shared.
 * render does nothing until init has set ready, and the overlay quad keeps the view size in effect
 * when it is first built.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class SceneRenderer
{
    public static boolean mipmapSupported = false;

    public static boolean perspectiveSupported = false;

    /**
     * Fade strength in 0..1, written by render and clamped by drawFade; 0 draws nothing.
     */
    public static float fadeAlpha = 0.0F;

    /**
     * Only the low 24 bits are used as RGB; the alpha byte comes from fadeAlpha.
     */
    public static int fadeColor;

    private static Appearance fadeAppearance = null;

    public ScenePlayer model;

    public World world;

    public static Graphics3D graphics3D;

    public static int viewWidth;

    public static int viewHeight;

    private int fadeInColor;

    private int fadeOutColor;

    private int fadeInTime;

    private int fadeOutTime;

    /**
     * Scratch output of applyToNodes action 1, read by loadNode right after the count pass.
     */
    private static int meshCount;

    public float time;

    public float duration;

    public float speed;

    public boolean ready;

    private boolean fadeIn;

    private boolean fadeOut;

    private boolean looping;

    /**
     * Holds the last mesh visited by applyToNodes; loadNode clears it so the mesh isn't kept.
     */
    private static Mesh lastMesh;

    /**
     * Scratch input for applyToNodes action 2, set only while applyAppearance runs.
     */
    private static Appearance overrideAppearance;

    /**
     * Overlay camera, quad and strip, built once by initOverlay and shared by drawOverlay and
     * drawFade.
     */
    private static Camera camera;

    private static VertexBuffer overlayBuffer;

    private static TriangleStripArray overlayStrip;

    public static Texture2D[] textures;

    public static Node[] nodes;

    /**
     * Index into the two name tables; -1 means no environment is loaded.
     */
    public static int environment = -1;

    private static boolean initialized;

    /**
     * Rows are indexed by environment; a null row loads no textures.
     */
    private static final String[][] environmentTextureNames = { { "env1_side", "env1_bottom", "env1_mountain", "env1_river" }, { "env2_bottom", "env2_rock", "env2_volcano" }, { "env3_bottom", "env3_section", "env3_section2" }, null };

    private static final String[][] environmentNodeNames = { { "env1_bridge", "env1_rock1", "env1_rock2", "env1_river" }, { "env2_rock", "env2_volcano" }, { "env3_pipe", "*env3_circle1", "*env3_circle2" }, { "env3_boss" } };

    public SceneRenderer()
    {
        Graphics3D.getInstance();
        Hashtable props = Graphics3D.getProperties();
        // If the first property is missing, booleanValue on the null result throws. The second
        // read is then skipped, leaving both flags false.
        try {
            mipmapSupported = ((Boolean) props.get("supportMipmapping")).booleanValue();

            perspectiveSupported = ((Boolean) props.get("supportPerspectiveCorrection")).booleanValue();
        }
        catch (Exception e)
        {
        }
    }

    public final void init(int w, int h)
            throws Exception
    {
        setViewSize(w, h);
        ready = true;
    }

    private static void setViewSize(int w, int h)
    {
        viewWidth = w;
        viewHeight = h;
        if (graphics3D == null)
            graphics3D = Graphics3D.getInstance();
    }

    public final void loadModel(int sceneType, byte[] data)
            throws Exception
    {
        unloadModel();
        model = new ScenePlayer(sceneType, data);
    }

    public final void unloadModel()
    {
        if (model != null)
            model.dispose(graphics3D);
        model = null;

        System.gc();
    }

    public final void render(Graphics g)
            throws Exception
    {
        if (!ready) {
            return;
        }
        graphics3D.bindTarget(g);
        if (world != null) {
            graphics3D.render(world);

            float a;

            // Alpha falls from 1 to 0 over fadeInTime: fadeInTime 30 and time 15 give a 0.5 and
            // alpha 0.5. A fadeInTime of 0 gives Infinity or NaN, never below 1, so no fade is
            // drawn.
            if (fadeIn)
            {
                a = time / fadeInTime;
                if (a < 1.0F)
                {
                    fadeAlpha = (1.0F - a);
                    fadeColor = fadeInColor;
                    drawFade();
                }

            }

            if (fadeOut)
            {
                // Fade-out mirrors the fade-in near the end: duration 100, fadeOutTime 20 and time
                // 90 give alpha 0.5, which reaches 1 at time == duration.
                a = (duration - time) / fadeOutTime;
                if (a < 1.0F) {
                    fadeAlpha = (1.0F - a);
                    fadeColor = fadeOutColor;
                    drawFade();
                }

            }

        }
        else if (model != null)
            model.render(graphics3D);
        graphics3D.releaseTarget();
    }

    public static void endFrame()
    {
        try
        {
            // Swallows the exception thrown when no target is bound.
            graphics3D.releaseTarget();
        }
        catch (Exception e)
        {
        }
    }

    private static Node loadNode(String nodeName, boolean preferWorld)
    {
        if (nodeName == null) {
            return null;
        }
        Object3D[] objects = null;
        try {
            try {
                // Tries the classpath resource first, then reads the same file name through
                // GameUtils.loadBytes.
                objects = Loader.load("/" + nodeName + ".m3g");
            } catch (Exception e) {
                byte[] data = GameUtils.loadBytes(nodeName + ".m3g");
                objects = Loader.load(data, 0);
            }
        }
        catch (Exception e) {
        }
        World w = null;
        GameUtils.advanceFrame();

        // Every loaded Node has picking disabled; w ends as the last World in the array.
        for (int i = 0; i < objects.length; i++)
        {
            Object3D o = objects[i];

            if ((o instanceof World))
                w = (World)o;
            if ((o instanceof Node))
            {
                Node n = (Node)o;
                n.setPickingEnable(false);
            }

        }

        meshCount = 0;
        applyToNodes(w, 1);

        // With exactly one mesh under the World and preferWorld false, the mesh itself is
        // returned. The count pass sets lastMesh for each mesh, so it is that mesh.
        if ((meshCount == 1) && (!preferWorld))
        {
            Mesh mesh = lastMesh;
            lastMesh = null;
            return mesh;
        }

        return w;
    }

    public static Texture2D loadTexture(String filename, int format)
    {
        GameUtils.advanceFrame();
        if (filename == null) {
            return null;
        }
        // Any failure, including a file missing in both places, returns null instead of throwing.
        try
        {
            Image image = null;
            try {
                image = Image.createImage("/" + filename + ".png");
            }
            catch (Exception e) {
                image = Image.createImage(GameUtils.openStream(filename + ".png"));
            }

            Image2D image2D = new Image2D(format, image);
            return new Texture2D(image2D);
        }
        catch (Exception e) {
        }
        return null;
    }

    public static final void setNodeAppearance(Node node, Appearance ap, int name)
    {
        if (node == null) {
            return;
        }
        // For a World, name is a user ID looked up with find. The appearance then goes on every
        // submesh of every mesh under the node found.
        if ((node instanceof World))
            node = (Node)((World)node).find(name);
        applyAppearance(node, ap);
    }

    public static final Appearance findAppearance(Node node, int name)
    {
        // Climbs parents up to the World, then looks up the user ID there. A Mesh yields its first
        // submesh appearance, and any other object type gives null.
        if (!(node instanceof World)) {
            return findAppearance(node.getParent(), name);
        }
        Object3D o = ((World)node).find(name);
        if ((o instanceof Mesh))
            return ((Mesh)o).getAppearance(0);
        if ((o instanceof Appearance)) {
            return (Appearance)o;
        }
        return null;
    }

    public static final void applyAppearance(Node node, Appearance ap)
    {
        if (node == null) {
            return;
        }
        // The override reaches applyToNodes through static state and is reset afterwards so the
        // appearance isn't held.
        overrideAppearance = ap;
        applyToNodes(node, 2);
        overrideAppearance = null;
    }

    private static void clearAppearance(Node node)
    {
        if (node == null) {
            return;
        }
        applyToNodes(node, 3);
    }

    // Walks the node tree: 1 counts meshes, 2 sets the override appearance, 3 clears appearances.
    private static final void applyToNodes(Node node, int action)
    {
        if (node == null) {
            return;
        }
        // Meshes are leaves here; children are reached only through Group. Actions other than 1 to
        // 3 only update lastMesh.
        if ((node instanceof Mesh))
        {
            Mesh mesh = (Mesh)node;
            int count = mesh.getSubmeshCount();
            lastMesh = mesh;

            switch (action) {
            case 1:
                meshCount += 1;
                break;
            case 2:
                for (int i = 0; i < count; i++)
                    mesh.setAppearance(i, overrideAppearance);
                break;
            case 3:
                for (int i = 0; i < count; i++) {
                    Appearance ap = mesh.getAppearance(i);
                    if (ap != null)
                    {
                        // Detaches the texture, material, polygon mode, fog and compositing mode
                        // before removing the appearance from the mesh.
                        ap.setTexture(0, null);

                        ap.setMaterial(null);
                        ap.setPolygonMode(null);
                        ap.setFog(null);
                        ap.setCompositingMode(null);
                    }
                    mesh.setAppearance(i, null);
                }
            }
            return;
        }
        if ((node instanceof Group))
        {
            Group group = (Group)node;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++)
                applyToNodes(group.getChild(i), action);
        }
    }

    public static void drawOverlay(Graphics3D g3d, Appearance a, int w, int h, int alpha)
    {
        // alpha is expected in 0..255 and goes into the top byte of a white default colour; 128
        // gives 0x80FFFFFF.
        if (alpha == 0) return;
        // The quad is sized only when first built, so a later size passed here doesn't resize it.
        setViewSize(w, h);
        initOverlay();
        int color = 16777215;
        color |= alpha << 24;
        overlayBuffer.setDefaultColor(color);

        g3d.resetLights();
        g3d.setCamera(camera, null);
        g3d.render(overlayBuffer, overlayStrip, a, null);
    }

    private static void drawFade()
    {
        if (fadeAlpha < 0.0F) fadeAlpha = 0.0F;
        if (fadeAlpha > 1.0F) fadeAlpha = 1.0F;
        if (fadeAlpha == 0.0F) return;
        // Built once and reused; culling is off so the quad draws whatever its winding.
        if (fadeAppearance == null)
        {
            CompositingMode compositingMode = new CompositingMode();
            // ALPHA blending with no depth test or depth write lays the quad over the whole scene.
            compositingMode.setBlending(CompositingMode.ALPHA);
            compositingMode.setAlphaWriteEnable(false);
            compositingMode.setDepthTestEnable(false);
            compositingMode.setDepthWriteEnable(false);

            PolygonMode polygonMode = new PolygonMode();
            polygonMode.setCulling(PolygonMode.CULL_NONE);
            polygonMode.setShading(PolygonMode.SHADE_FLAT);

            fadeAppearance = new Appearance();
            fadeAppearance.setCompositingMode(compositingMode);
            fadeAppearance.setPolygonMode(polygonMode);

            initOverlay();
        }

        // fadeAlpha 0.5 gives (int)127.5 = 127, so the alpha byte is 0x7F over the fade RGB.
        int color = 16777215 & fadeColor;
        color |= (int)(fadeAlpha * 255.0F) << 24;
        overlayBuffer.setDefaultColor(color);

        graphics3D.resetLights();
        graphics3D.setCamera(camera, null);
        graphics3D.render(overlayBuffer, overlayStrip, fadeAppearance, null);
    }

    private static final void initOverlay()
    {
        if (camera == null)
        {
            camera = new Camera();
            // A parallel view as tall as viewHeight maps one unit to one pixel. At 240x320 the
            // quad spans -120..120 in x and -160..160 in y, filling the view.
            camera.setParallel(viewHeight, (float) viewWidth / viewHeight, -1000.0F, 1000.0F);

            overlayBuffer = new VertexBuffer();

            VertexArray varray = new VertexArray(4, 3, 2);
            short[] coords = new short[12];
            int i = 0;

            short x1 = (short)(-viewWidth / 2);
            short x2 = (short)(viewWidth / 2);
            short y1 = (short)(-viewHeight / 2);
            short y2 = (short)(viewHeight / 2);
            coords[(i++)] = x1; coords[(i++)] = y1; coords[(i++)] = 0;
            coords[(i++)] = x2; coords[(i++)] = y1; coords[(i++)] = 0;
            coords[(i++)] = x1; coords[(i++)] = y2; coords[(i++)] = 0;
            coords[(i++)] = x2; coords[(i++)] = y2; coords[(i++)] = 0;
            varray.set(0, 4, coords);

            overlayBuffer.setPositions(varray, 1.0F, null);

            int[] strips = new int[1];
            strips[0] = 4;
            // One implicit strip of four vertices from index 0 forms the quad's two triangles.
            overlayStrip = new TriangleStripArray(0, strips);

            coords = new short[8];
            i = 0;
            coords[(i++)] = 0; coords[(i++)] = 0;

            coords[(i++)] = 255; coords[(i++)] = 0;

            coords[(i++)] = 0; coords[(i++)] = 255;

            coords[(i++)] = 255; coords[(i++)] = 255;
            varray = new VertexArray(coords.length / 2, 2, 2);
            varray.set(0, coords.length / 2, coords);

            // Texture coordinates 0..255 times 1/256 run from 0 to about 0.996.
            overlayBuffer.setTexCoords(0, varray, 0.00390625F, null);
        }
    }

    public final void loadScene(String filename, int aDuration, float aSpeed, boolean aFadeIn, boolean aFadeOut, int aFadeInColor, int aFadeOutColor, int aFadeInTime, int aFadeOutTime, int cameraIx, boolean colorClear, int bgColor, boolean aLooping)
    {
        time = 0.0F;
        duration = aDuration;
        speed = aSpeed;
        fadeIn = aFadeIn;
        fadeOut = aFadeOut;
        fadeInColor = aFadeInColor;
        fadeOutColor = aFadeOutColor;
        fadeInTime = aFadeInTime;
        fadeOutTime = aFadeOutTime;
        looping = aLooping;

        Node loadedNode = loadNode(filename, true);

        Node rootNode = loadedNode;
        // Climbs parents until reaching the World that owns the loaded node.
        while (!(rootNode instanceof World)) {
            rootNode = rootNode.getParent();
        }
        world = ((World)rootNode);
        activateCamera(world, cameraIx);
        Background background = world.getBackground();

        if (background == null)
            background = new Background();
        // An existing background is reused, and depth clearing is always enabled.
        background.setColor(bgColor);
        background.setColorClearEnable(colorClear);
        background.setDepthClearEnable(true);
        world.setBackground(background);
    }

    private static Camera activateCamera(World world, int index)
    {
        Camera camera = (Camera)world.find(index);
        // A node has one parent, so the camera is detached before being added under the world
        // root.
        Node parent = camera.getParent();
        if (parent != null) {
            ((Group)parent).removeChild(camera);
        }
        world.addChild(camera);
        world.setActiveCamera(camera);
        return camera;
    }

    public final boolean advance()
    {
        boolean loop = false;
        time += speed;
        // At or past duration, time wraps to 0 when looping or holds at duration, and true is
        // returned for that step.
        if (time >= duration)
        {
            loop = true;
            time = (looping ? 0.0F : duration);
        }
        // Rounds to the nearest integer, so 12.6 animates at 13.
        world.animate((int)(0.5F + time));
        return loop;
    }

    public final void dispose()
    {
        // Strips the appearances of every mesh in the world before dropping it.
        clearAppearance(world);
        world = null;
    }

    public static void setEnvironment(int env)
    {
        ensureInitialized();
        // A new environment clears the old one and loads its tables' textures and nodes. The same
        // environment only resets texture transforms to identity. env must be 0 to 3.
        if (env != environment) {
            clearEnvironment();
            environment = env;
            String[] texNames = environmentTextureNames[env];
            if (texNames != null) {
                textures = new Texture2D[texNames.length];
                for (int i = 0; i < texNames.length; i++) {
                    textures[i] = loadTexture(texNames[i], Image2D.RGB);
                }
            }
            String[] nodeNames = environmentNodeNames[env];
            if (nodeNames != null) {
                nodes = new Node[nodeNames.length];
                for (int i = 0; i < nodeNames.length; i++) {
                    String name = nodeNames[i];
                    boolean pickWorld = true;
                    // A leading '*' allows a single-mesh file to be returned as the mesh itself.
                    if ((name != null) && (name.startsWith("*"))) {
                        name = name.substring(1);
                        pickWorld = false;
                    }
                    nodes[i] = loadNode(name, pickWorld);
                }
            }

        }
        else if (textures != null) {
            for (int i = 0; i < textures.length; i++)
                if (textures[i] != null) {
                    textures[i].setTransform(new Transform());
                }
        }
    }

    public static void clearEnvironment() {
        environment = -1;
        textures = null;
        // Cached nodes have their appearances cleared before the references are dropped.
        if (nodes != null)
        {
            for (int i = 0; i < nodes.length; i++) {
                clearAppearance(nodes[i]);
            }
        }
        nodes = null;
    }

    private static void ensureInitialized()
    {
        if (initialized) {
            return;
        }

        // Only sets the flag; no other setup is done.
        initialized = true;
    }
}
