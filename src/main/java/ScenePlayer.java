/*
 * Builds and plays a camera-animated 3D scene with the M3G immediate-mode API from a serialized
 * byte array. The constructor reads a scene-type byte, runs one of four build routines that set
 * appearances on the renderer's nodes and read their geometry, then reads the shared frame count
 * and camera curves. A loaded update advances frame, tick and distance counters, re-evaluates the
 * camera from the curves and scrolls texture transforms for the active type. render clears depth,
 * binds the camera and dispatches to a per-type draw routine. Instances share static quad normals
 * and strip indices, and dispose turns update, render and dispose into no-ops.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class ScenePlayer {
    public Camera camera;
    public Transform cameraTransform;
    public Background background;
    public float nearPlane;
    public float farPlane;
    /**
     * Distance added from the speed curve on every update; zeroed when levels 9 and 10 wrap, and
     * used to place groups, rings and orbiters.
     */
    public float travel;
    /**
     * Accumulates the same speed as travel but is never reset here, so texture scroll and lane
     * choice in types 0 and 1 keep moving across wraps.
     */
    public float progress;
    public float minOrbitSpeed;
    public float maxOrbitSpeed;
    public float visibilityChance;
    public float altNodeChance;
    /**
     * Travel length per orbiter slot, spacing + 101; spacing 399 gives 500.
     */
    public int segmentUnit;
    public int groupCount;
    public int segmentCount;
    public int orbiterSeed;
    public int spacing;
    /**
     * Curve time index passed to every track; update decides whether it restarts at 1 or holds
     * near frameCount.
     */
    public int frame;
    public int frameCount;
    public Curve fovTrack;
    public Curve pitchTrack;
    public Curve yawTrack;
    public Curve rollTrack;
    public Curve translateXTrack;
    public Curve translateYTrack;
    public Curve translateZTrack;
    public Curve speedTrack;
    public SceneNode[] groups;
    public byte sceneType;
    public boolean loaded;
    public int levelId;
    public LaneSet laneSet;
    public Orbiter[] segments;
    public VertexBuffer tunnelBuffer;
    public Appearance wallAppearance;
    public Appearance floorAppearance;
    public Appearance materialAppearance;
    public Texture2D mainTexture;
    public Texture2D overlayTexture;
    public Texture2D sideTexture;
    public Node rootNode;
    public Node ringNode;
    public Node ringNodeAlt;
    public Transform bufferTransform;
    public Light light;
    public Fog fog;
    public Fog ringFog;
    /**
     * Set by update and never cleared here, so render calls update itself only when no update has
     * run yet.
     */
    public boolean updated;
    public float textureScale;
    public Curve driftTrack;
    public long elapsedTicks;
    /**
     * Highest travel / segmentUnit index already handled; updateSegments shifts the orbiter slots
     * only when this grows.
     */
    public int lastSegmentIndex;
    /**
     * True when the camera was re-evaluated since the last render; renderRings re-evaluates it
     * when false.
     */
    public boolean cameraDirty;
    /**
     * Static four-vertex normal array of byte components, created in the static block and refilled
     * by every readTunnel.
     */
    public static final VertexArray normals;
    /**
     * All four normals point along +Z, matching the facing of the quad built in readTunnel.
     */
    public static final byte[] normalData = {
        0, 0, 127,
        0, 0, 127,
        0, 0, 127,
        0, 0, 127
    };

    /**
     * One strip of four consecutive indices from vertex 0, giving two triangles over the
     * readTunnel quad; static, so every instance draws with it.
     */
    public static TriangleStripArray stripArray = new TriangleStripArray(0, new int[]{4});
    /**
     * Height of the tunnel quad, wallHeight minus the negated floor value; progress is divided by
     * it to count texture repeats.
     */
    public float tunnelWidth;
    public boolean reversed;
    /**
     * Static counter zeroed at the start of every renderGroups call.
     */
    public static int renderedCount;

    /**
     * Stream order is one type byte, that type's block, then the shared track block; a type byte
     * outside 0 to 3 builds nothing, so the tracks are read right after it.
     */
    public ScenePlayer(int levelId, byte[] sceneData) throws Exception {
        System.gc();

        camera = new Camera();
        cameraTransform = new Transform();
        nearPlane = 100.0f;
        farPlane = 10000.0f;
        background = new Background();
        // Only depth is cleared per frame; the color buffer keeps whatever was drawn into it
        // before the scene.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
        background.setColor(0xff0000);

        DataInputStream data = new DataInputStream(new ByteArrayInputStream(sceneData));
        this.levelId = levelId;

        sceneType = data.readByte();

        switch (sceneType) {
            case 0: // Standard scrolling level
                buildMode0(data);
                break;
            case 1: // Tunnel scroll
                buildMode1(data);
                break;
            case 2: // Orbiting segments
                buildMode2(data);
                break;
            case 3: // Rings
                buildMode3(data);
                break;
        }

        // The tracks sit after every type's block, so each build routine must consume exactly its
        // own bytes or the curves read misaligned data.
        readTracks(data);

        System.gc();
        // Set last; update, render and dispose return immediately until it is true.
        loaded = true;
    }

    // Reads camera/time tracks shared by all scene types
    private void readTracks(DataInputStream data) throws Exception {
        // These reads follow stream order; swapping any two puts one curve's data into another
        // track.
        frameCount = data.readInt();
        fovTrack = new Curve(data);
        pitchTrack = new Curve(data);
        yawTrack = new Curve(data);
        rollTrack = new Curve(data);
        translateXTrack = new Curve(data);
        translateYTrack = new Curve(data);
        translateZTrack = new Curve(data);
        speedTrack = new Curve(data);
    }

    // Type 3: Ring tunnel
    private void buildMode3(DataInputStream data) throws Exception {
        // Type 3 reads only the reversed flag; the ring model and its appearances come from the
        // renderer's node table.
        SceneRenderer.setEnvironment(3);

        reversed = data.readBoolean();
        nearPlane = 300.0f;
        ringNode = SceneRenderer.nodes[0];
        light = new Light();
        light.setMode(Light.OMNI);
        ringFog = new Fog();
        // Only the 800 to 1000 linear range persists; renderRings overwrites the fog color every
        // frame.
        ringFog.setLinear(800.0f, 1000.0f);
        ringFog.setColor(0xff00ff);

        // Both appearances found for 15 and 16 get the pulsing fog; a null result would make
        // setFog throw NullPointerException.
        Appearance ringApp1 = SceneRenderer.findAppearance(ringNode, 15);
        Appearance ringApp2 = SceneRenderer.findAppearance(ringNode, 16);
        ringApp1.setFog(ringFog);
        ringApp2.setFog(ringFog);
    }

    // Type 2: Orbiting segments
    private void buildMode2(DataInputStream data) throws Exception {
        SceneRenderer.setEnvironment(2);

        // Type 2 block order: tunnel geometry with its drift curve, seven orbiter parameters, then
        // the group list.
        readTunnel(data, true);

        orbiterSeed = data.readInt();
        spacing = data.readInt();
        minOrbitSpeed = data.readFloat();
        maxOrbitSpeed = data.readFloat();
        visibilityChance = data.readFloat();
        segmentCount = data.readInt();
        altNodeChance = data.readFloat();

        Node laneNode = SceneRenderer.nodes[0];

        // Every group is linked to the lane node, so only groupId 0 is valid here.
        readGroups(data, new Node[]{laneNode});

        segmentUnit = spacing + 101;

        ringNode = SceneRenderer.nodes[1];
        ringNodeAlt = SceneRenderer.nodes[2];

        // A negative segmentCount throws NegativeArraySizeException; slot i starts with orbiter i,
        // so slots hold orbiters 0 to segmentCount-1.
        segments = new Orbiter[segmentCount];
        for (int i = 0; i < segmentCount; ++i) {
            spawnSegment(0, i);
        }

        // Material appearances
        mainTexture = SceneRenderer.textures[0];
        sideTexture = SceneRenderer.textures[1];
        Texture2D ringTexture = SceneRenderer.textures[2];

        // One compositing mode object is shared by sideApp, materialAppearance and both lane
        // appearances.
        CompositingMode compMode = new CompositingMode();
        compMode.setBlending(CompositingMode.REPLACE);
        compMode.setAlphaWriteEnable(false);
        compMode.setColorWriteEnable(true);
        compMode.setDepthWriteEnable(true);
        compMode.setDepthTestEnable(true);

        PolygonMode pm1 = new PolygonMode();
        pm1.setCulling(PolygonMode.CULL_NONE);
        pm1.setPerspectiveCorrectionEnable(SceneRenderer.perspectiveSupported);

        PolygonMode pm2 = new PolygonMode();
        Material mat1 = new Material();

        // Applied to ringNode below; its texture is set to sideTexture each frame in renderMode2
        // and its compositing mode only at the end of this method.
        wallAppearance = new Appearance();
        wallAppearance.setPolygonMode(pm2);
        wallAppearance.setMaterial(mat1);

        Appearance sideApp = new Appearance();
        sideApp.setCompositingMode(compMode);
        sideApp.setPolygonMode(pm2);
        sideApp.setMaterial(mat1);
        sideApp.setTexture(0, ringTexture);
        // ringNodeAlt gets the ring texture appearance for 23 and materialAppearance for 24; the
        // latter's diffuse color is rewritten every frame in renderMode2.
        SceneRenderer.setNodeAppearance(ringNodeAlt, sideApp, 23);

        materialAppearance = new Appearance();
        materialAppearance.setCompositingMode(compMode);
        materialAppearance.setPolygonMode(pm2);
        Material mat2 = new Material();
        materialAppearance.setMaterial(mat2);
        SceneRenderer.setNodeAppearance(ringNodeAlt, materialAppearance, 24);

        SceneRenderer.applyAppearance(ringNode, wallAppearance);

        // Draws the tunnel quad; CULL_NONE keeps it visible from either side, and FUNC_REPLACE
        // makes the texture color replace the fragment color.
        floorAppearance = new Appearance();
        floorAppearance.setPolygonMode(pm1);
        floorAppearance.setTexture(0, mainTexture);
        mainTexture.setBlending(Texture2D.FUNC_REPLACE);

        // Positioned in renderSegments with a 40 degree rotation about X.
        light = new Light();
        light.setMode(Light.DIRECTIONAL);
        light.setIntensity(1.2f);

        PolygonMode pmCull = new PolygonMode();
        PolygonMode pmBack = new PolygonMode();
        // laneFront keeps the default back-face culling while laneBack culls front faces, so the
        // two appearances on the lane node drop opposite faces.
        pmBack.setCulling(PolygonMode.CULL_FRONT);

        Appearance laneFront = new Appearance();
        laneFront.setCompositingMode(compMode);
        laneFront.setMaterial(mat1);
        laneFront.setPolygonMode(pmCull);
        laneFront.setTexture(0, sideTexture);

        Appearance laneBack = new Appearance();
        laneBack.setCompositingMode(compMode);
        laneBack.setMaterial(mat1);
        laneBack.setPolygonMode(pmBack);
        laneBack.setTexture(0, sideTexture);

        SceneRenderer.applyAppearance(laneNode, laneFront);
        SceneRenderer.setNodeAppearance(laneNode, laneBack, 38);

        CompositingMode wallComp = new CompositingMode();
        wallComp.setBlending(CompositingMode.REPLACE);
        wallComp.setAlphaWriteEnable(false);
        wallComp.setColorWriteEnable(true);
        wallComp.setDepthWriteEnable(true);
        wallComp.setDepthTestEnable(true);

        CompositingMode bufferComp = new CompositingMode();
        bufferComp.setBlending(CompositingMode.REPLACE);
        bufferComp.setAlphaWriteEnable(false);
        bufferComp.setColorWriteEnable(true);
        bufferComp.setDepthWriteEnable(true);
        bufferComp.setDepthTestEnable(true);

        // Both compositing modes are configured like compMode but attached only here, after every
        // node appearance is in place.
        wallAppearance.setCompositingMode(bufferComp);
        floorAppearance.setCompositingMode(wallComp);
    }

    // Reads tunnel vertex buffer geometry from stream
    private void readTunnel(DataInputStream data, boolean hasDrift) throws Exception {
        // Each int is narrowed to short, keeping its low 16 bits, so 40000 becomes -25536. Read
        // order: half width, wall height, floor depth (negated), half depth, then u and v extents.
        short halfWidth = (short) data.readInt();
        short wallHeight = (short) data.readInt();
        short negFloor = (short) (-data.readInt());
        short halfDepth = (short) data.readInt();
        float uMax = data.readFloat();
        float vMax = data.readFloat();
        // The v extent doubles as repeats per tunnelWidth of progress in updateOverlay and
        // updateScroll.
        textureScale = vMax;

        // Only type 2 stores a drift curve between the extents and the vertex data; types 0 and 1
        // pass false or later reads would misalign.
        if (hasDrift) {
            driftTrack = new Curve(data);
        }

        bufferTransform = new Transform();

        VertexArray positions = new VertexArray(4, 3, 2);
        tunnelBuffer = new VertexBuffer();
        // With wallHeight 600 and a floor value of 400, negFloor is -400 and the width is 1000.
        tunnelWidth = wallHeight - negFloor;

        // Single quad drawn as a four-vertex triangle strip
        short[] quadVerts = {
            halfWidth, negFloor, halfDepth,
            (short) (-halfWidth), negFloor, halfDepth,
            halfWidth, wallHeight, halfDepth,
            (short) (-halfWidth), wallHeight, halfDepth
        };
        // Vertices go right then left at the floor, then right then left at the top, all at z =
        // halfDepth, so the strip covers a 2*halfWidth by tunnelWidth rectangle.
        positions.set(0, 4, quadVerts);
        tunnelBuffer.setPositions(positions, 1.0f, null);

        // Extents are stored as shorts times 255 and read back with scale 1/256, so uMax 1.0 spans
        // 255/256 of a repeat; extents above about 128.5 overflow the short.
        short u8 = (short) (uMax * 255.0F);
        short v8 = (short) (vMax * 255.0F);
        short[] texVerts = {0, 0, u8, 0, 0, v8, u8, v8};
        VertexArray texCoords = new VertexArray(texVerts.length / 2, 2, 2);
        texCoords.set(0, texVerts.length / 2, texVerts);
        tunnelBuffer.setTexCoords(0, texCoords, 1.0F / 256.0F, null);
        // The shared normal array is refilled with the same values on every load before being
        // bound.
        normals.set(0, 4, normalData);
        tunnelBuffer.setNormals(normals);
    }

    // Type 1: Tunnel scroll
    private void buildMode1(DataInputStream data) throws Exception {
        // Type 1 sets node appearances before reading anything, then reads tunnel geometry without
        // a drift curve and the group list.
        SceneRenderer.setEnvironment(1);
        PolygonMode pmFront = new PolygonMode();
        PolygonMode pmBack = new PolygonMode();
        pmBack.setCulling(PolygonMode.CULL_NONE);
        pmBack.setPerspectiveCorrectionEnable(SceneRenderer.perspectiveSupported);

        CompositingMode compMode = new CompositingMode();
        compMode.setBlending(CompositingMode.REPLACE);
        compMode.setAlphaWriteEnable(false);
        compMode.setColorWriteEnable(true);
        compMode.setDepthWriteEnable(true);
        compMode.setDepthTestEnable(true);

        mainTexture = SceneRenderer.textures[0];
        Texture2D tex2 = SceneRenderer.textures[1];
        Texture2D tex3 = SceneRenderer.textures[2];

        Material mat3 = new Material();
        mat3.setShininess(0.0F);
        mat3.setColor(Material.AMBIENT, 0xff333333);
        mat3.setColor(Material.SPECULAR, 0xfff00000);
        mat3.setColor(Material.EMISSIVE, 0xff7f7f7f);
        mat3.setColor(Material.DIFFUSE, 0xffffcccc);

        Material mat1 = new Material();
        mat1.setShininess(127F);
        mat1.setColor(Material.AMBIENT, 0xffff7755);
        mat1.setColor(Material.SPECULAR, 0xff00ffff);
        mat1.setColor(Material.DIFFUSE, 0xff999999);

        // Drawn on the tunnel quad under the pulsing ambient light set in renderMode1.
        floorAppearance = new Appearance();
        floorAppearance.setPolygonMode(pmBack);
        floorAppearance.setCompositingMode(compMode);
        floorAppearance.setTexture(0, mainTexture);
        floorAppearance.setMaterial(mat1);

        Appearance sideApp = new Appearance();
        sideApp.setPolygonMode(pmFront);
        sideApp.setCompositingMode(compMode);
        sideApp.setTexture(0, tex2);
        sideApp.setMaterial(mat3);

        Appearance wallApp = new Appearance();
        wallApp.setPolygonMode(pmFront);
        wallApp.setCompositingMode(compMode);
        wallApp.setTexture(0, tex3);
        wallApp.setMaterial(mat3);

        Node floorNode = SceneRenderer.nodes[0];
        Node wallNode = SceneRenderer.nodes[1];

        // Node 0 takes the second texture and node 1 the third, both with mat3 and the default
        // culling of pmFront.
        SceneRenderer.applyAppearance(floorNode, sideApp);
        SceneRenderer.applyAppearance(wallNode, wallApp);

        readTunnel(data, false);

        // A group's groupId indexes this array: 0 links to wallNode, 1 to floorNode; any other id
        // throws ArrayIndexOutOfBoundsException.
        Node[] nodes = {wallNode, floorNode};
        readGroups(data, nodes);

        // Reconfigured between OMNI and AMBIENT inside renderMode1 every frame.
        light = new Light();
        light.setMode(Light.OMNI);
    }

    // Type 0: Standard scrolling level
    private void buildMode0(DataInputStream data) throws Exception {
        // Type 0 block order: tunnel geometry without drift, the group list, then the lane set.
        SceneRenderer.setEnvironment(0);
        PolygonMode pmCull = new PolygonMode();
        pmCull.setCulling(PolygonMode.CULL_NONE);
        PolygonMode pmNoCull = new PolygonMode();
        pmNoCull.setCulling(PolygonMode.CULL_NONE);
        pmNoCull.setPerspectiveCorrectionEnable(SceneRenderer.perspectiveSupported);

        CompositingMode compMode = new CompositingMode();
        compMode.setBlending(CompositingMode.REPLACE);
        compMode.setAlphaWriteEnable(false);
        compMode.setColorWriteEnable(true);
        compMode.setDepthWriteEnable(true);
        compMode.setDepthTestEnable(true);

        CompositingMode compMode2 = new CompositingMode();
        compMode2.setBlending(CompositingMode.REPLACE);
        compMode2.setAlphaWriteEnable(false);
        compMode2.setColorWriteEnable(true);
        compMode2.setDepthWriteEnable(true);
        compMode2.setDepthTestEnable(true);
        // compMode2 and compMode3 carry opposite depth offsets, biasing the floor quad and the
        // overlay appearances in opposite directions against coplanar surfaces.
        compMode2.setDepthOffset(10.0F, 10.0F);

        CompositingMode compMode3 = new CompositingMode();
        compMode3.setBlending(CompositingMode.REPLACE);
        compMode3.setAlphaWriteEnable(false);
        compMode3.setColorWriteEnable(true);
        compMode3.setDepthWriteEnable(true);
        compMode3.setDepthTestEnable(true);
        compMode3.setDepthOffset(-10.0F, -10.0F);

        // Grab textures
        Texture2D tex1 = SceneRenderer.textures[0];
        mainTexture = SceneRenderer.textures[1];
        Texture2D tex3 = SceneRenderer.textures[2];
        overlayTexture = SceneRenderer.textures[3];
        Texture2D tex5 = null;
        // A second Texture2D on the same image gives obstacleApp its own texture transform, so the
        // scroll updateOverlay applies to overlayTexture does not move it; with no overlay texture
        // both overlay appearances stay untextured.
        if (overlayTexture != null) {
            tex5 = new Texture2D(overlayTexture.getImage());
        }

        Material mat3 = new Material();
        mat3.setShininess(0.0F);
        mat3.setColor(Material.AMBIENT, 0x00000000);
        mat3.setColor(Material.SPECULAR, 0x00000000);
        mat3.setColor(Material.EMISSIVE, 0xff7f7f7f);
        mat3.setColor(Material.DIFFUSE, 0xff999999);

        Material mat1 = mat3; // reuse in mode 0

        wallAppearance = new Appearance();
        wallAppearance.setPolygonMode(pmCull);
        wallAppearance.setCompositingMode(compMode);
        wallAppearance.setTexture(0, tex1);
        wallAppearance.setMaterial(mat3);

        floorAppearance = new Appearance();
        floorAppearance.setPolygonMode(pmNoCull);
        floorAppearance.setCompositingMode(compMode2);
        floorAppearance.setTexture(0, mainTexture);
        mainTexture.setBlending(Texture2D.FUNC_REPLACE);

        Appearance sideApp = new Appearance();
        sideApp.setPolygonMode(pmCull);
        sideApp.setCompositingMode(compMode);
        sideApp.setMaterial(mat1);
        sideApp.setTexture(0, tex3);

        Appearance wallApp = new Appearance();
        wallApp.setPolygonMode(pmCull);
        wallApp.setCompositingMode(compMode3);
        wallApp.setMaterial(mat1);
        wallApp.setTexture(0, overlayTexture);

        Appearance obstacleApp = new Appearance();
        obstacleApp.setPolygonMode(pmCull);
        obstacleApp.setCompositingMode(compMode3);
        obstacleApp.setMaterial(mat1);
        obstacleApp.setTexture(0, tex5);

        // The first four renderer nodes are expected to exist; a missing one makes applyAppearance
        // receive null.
        rootNode = SceneRenderer.nodes[0];
        Node floorNode = SceneRenderer.nodes[1];
        Node sideNode = SceneRenderer.nodes[2];
        Node wallNode = SceneRenderer.nodes[3];

        SceneRenderer.applyAppearance(rootNode, wallAppearance);
        SceneRenderer.applyAppearance(floorNode, sideApp);
        SceneRenderer.applyAppearance(sideNode, sideApp);
        SceneRenderer.applyAppearance(wallNode, wallApp);
        SceneRenderer.setNodeAppearance(wallNode, obstacleApp, 26);

        readTunnel(data, false);

        // groupId 0 to 3 selects wallNode, sideNode, floorNode or rootNode in that order.
        Node[] nodes = {wallNode, sideNode, floorNode, rootNode};
        readGroups(data, nodes);

        // Read after the groups, and drawn with the same appearance as the root node.
        laneSet = new LaneSet(data);
        laneSet.appearance = wallAppearance;

        light = new Light();
        light.setMode(Light.DIRECTIONAL);

        // Level 9 alone fogs the side meshes and the tunnel quad from 3000 to 6000.
        if (levelId == 9) {
            fog = new Fog();
            fog.setLinear(3000.0F, 6000.0F);
            fog.setColor(0xffccccff);
            sideApp.setFog(fog);
            floorAppearance.setFog(fog);
        }
    }

    public final void update() {
        if (!loaded) return;

        updated = true;
        ++frame;
        ++elapsedTicks;

        // With frameCount 100, frame goes 99 to 100 and is reset to 1; levels 9 and 10 continue
        // from 1 with travel zeroed.
        if (frame == frameCount) {
            frame = 1;

            // Levels 9 and 10 wrap seamlessly
            boolean wrap = (levelId == 9 || levelId == 10);
            if (wrap) {
                travel = 0.0F;
            }

            // Other levels of types 0 to 2 are set back to 99, so every later update lands on 100
            // again and the camera holds its final pose; type 3 keeps restarting at 1.
            if ((sceneType == 2 || sceneType == 1 || sceneType == 0) && !wrap) {
                frame = frameCount - 1;
            }
        }

        // Advance travel along track
        float speed = speedTrack.valueAt(frame);
        travel += speed;
        progress += speed;

        updateCamera();

        // Type 3 has no per-update step; its motion is computed in renderRings.
        switch (sceneType) {
            case 0: // Standard scrolling
                updateOverlay();
                break;
            case 1: // Tunnel scroll
                updateScroll();
                break;
            case 2: // Orbiting segments
                updateSegments();
                break;
        }
    }

    // Evaluates camera track curves for current frame
    private void updateCamera() {
        float f = frame;

        cameraTransform.setIdentity();
        // Aspect is fixed at 1.0; the near plane is 100 by default and 300 for type 3.
        camera.setPerspective(fovTrack.valueAt(f), 1.0F, nearPlane, farPlane);
        // Post-multiplication gives roll, yaw, pitch, then a translation expressed in the rotated
        // frame.
        cameraTransform.postRotate(rollTrack.valueAt(f), 0.0F, 0.0F, 1.0F);
        cameraTransform.postRotate(yawTrack.valueAt(f), 0.0F, 1.0F, 0.0F);
        cameraTransform.postRotate(pitchTrack.valueAt(f), 1.0F, 0.0F, 0.0F);
        cameraTransform.postTranslate(
            translateXTrack.valueAt(f), translateYTrack.valueAt(f), translateZTrack.valueAt(f)
        );
        cameraDirty = true;
    }

    // Scrolls main texture vertically and applies secondary texture animation
    private void updateOverlay() {
        Transform t = new Transform();

        // progress 2500 over width 1000 with textureScale 2 gives 5.0, offset 0.0; progress 2750
        // gives offset 0.5.
        float scroll = progress / tunnelWidth;
        float uvOffset = (scroll * textureScale) % 1.0F;
        t.postTranslate(0.0F, uvOffset, 0.0F);
        mainTexture.setTransform(t);

        if (overlayTexture != null) {
            t.setIdentity();
            // The overlay scrolls with time rather than distance: 100 ticks give an offset of 0.7.
            float scrollRate = elapsedTicks * 0.007F;
            float ovOffset = scrollRate % 1.0F;
            t.postTranslate(0.0F, ovOffset, 0.0F);
            overlayTexture.setTransform(t);
        }
    }

    // Spawns/despawns orbit segments based on current travel distance
    private void updateSegments() {
        // With segmentUnit 500 and travel 1250, seg is 2.
        int seg = (int) (travel / segmentUnit);

        if (seg > lastSegmentIndex) {
            lastSegmentIndex = seg;

            // Shift segments down, spawn new one at end
            int i;
            // Each call that sees a larger index shifts the slots by exactly one, dropping slot 0.
            for (i = 1; i < segmentCount; ++i) {
                segments[i - 1] = segments[i];
            }
            // spawnSegment stores at index minus spawnTime, so orbiter seg + segmentCount - 1
            // lands in the last slot.
            spawnSegment(seg, seg + segmentCount - 1);
        }

        // Animate all active segments
        for (int i = 0; i < segmentCount; ++i) {
            segments[i].update();
        }

        // Scroll main texture
        Transform t = new Transform();
        // travel 10000 gives 0.5, multiplied by the drift curve sampled at the tick count before
        // wrapping to 0..1.
        float scroll = travel * 0.00005F;
        float ticks = elapsedTicks;
        float offset = scroll * driftTrack.valueAt(ticks);
        t.postTranslate(0.0F, offset % 1.0F, 0.0F);
        mainTexture.setTransform(t);
    }

    // Advances texture scroll offsets for mode 1
    private void updateScroll() {
        Transform t = new Transform();
        // Vertical scroll follows distance as in updateOverlay; the horizontal offset completes
        // one repeat every 2000 ticks.
        float scroll = progress / tunnelWidth;
        float offset = scroll * textureScale;
        float ticks = elapsedTicks * 0.0005F;
        t.postTranslate(ticks % 1.0F, offset % 1.0F, 0.0F);
        mainTexture.setTransform(t);
    }

    public final void render(Graphics3D g3d) {
        if (!loaded) return;

        if (!updated) {
            update();
        }

        // Depth must be cleared before the camera and lights are bound for this frame's draws.
        g3d.clear(background);
        g3d.setCamera(camera, cameraTransform);

        switch (sceneType) {
            case 0:
                renderMode0(g3d);
                break;
            case 1:
                renderMode1(g3d);
                break;
            case 2:
                renderMode2(g3d);
                break;
            case 3:
                renderRings(g3d);
                break;
        }

        // Cleared after drawing so renderRings can tell whether an update ran since the previous
        // frame.
        cameraDirty = false;
    }

    // Renders mode 3 (ring tunnel)
    private void renderRings(Graphics3D g3d) {
        if (!cameraDirty) {
            updateCamera();
        }

        // At tick 0 t is 1, giving 255,0,0 unreversed and 255,0,255 reversed; where t reaches 0
        // the colors become 255,0,255 and 255,255,255; red works out to 255 for any t.
        float t = Math.abs((float) Math.cos(elapsedTicks * 0.05F));
        float inv = 1.0F - t;
        int r = (int) (255.0F * t + inv * 255.0F);

        int gc;
        float blueBase;
        if (!reversed) {
            gc = (int) (0.0F * t + inv * 0.0F);
            blueBase = 0.0F;
        } else {
            gc = (int) (0.0F * t + inv * 255.0F);
            blueBase = 255.0F;
        }

        int b = (int) (blueBase * t + inv * 255.0F);

        ringFog.setColor(r << 16 | gc << 8 | b);
        g3d.resetLights();

        // Offset the light relative to the camera, on a copy, so the camera keeps its transform
        Transform lightXform = new Transform(cameraTransform);
        lightXform.postTranslate(0.0F, -63.0F, -63.0F);
        g3d.addLight(light, lightXform);

        Transform xform = new Transform();
        float ringSize = 2006.0F;
        // travel 5000 gives offset 988, so the two copies sit at y -988 and 1018, tiling the
        // tunnel in 2006 steps.
        float offset = travel % ringSize;
        // Ring animation runs at a world time of 35 per elapsed tick.
        ringNode.animate((int) (elapsedTicks * 35L));

        // When reversed, the 180 degree turn flips the second copy's offset downward, so copies
        // sit at 4012 - offset and 2006 - offset.
        if (reversed) {
            xform.postTranslate(0.0F, ringSize * 2.0F, 0.0F);
        }

        xform.postTranslate(0.0F, -offset, 0.0F);

        if (reversed) {
            xform.postRotate(180.0F, 1.0F, 0.0F, 0.0F);
        }

        g3d.render(ringNode, xform);
        xform.postTranslate(0.0F, 2006.0F, 0.0F);
        g3d.render(ringNode, xform);
    }

    // Renders mode 2 (orbiting segments)
    private void renderMode2(Graphics3D g3d) {
        // At frame 0 f is 1, giving diffuse 59,62,255; where f reaches 0 the color is white.
        float f = Math.abs((float) Math.cos(frame * 0.1F));
        float inv = 1.0F - f;
        int red = (int) (59.0F * f + inv * 255.0F);
        int g = (int) (62.0F * f + inv * 255.0F);
        int color = red << 16 | g << 8 | 0xff;
        Material mat = materialAppearance.getMaterial();
        mat.setColor(Material.DIFFUSE, color);
        wallAppearance.setTexture(0, sideTexture);
        renderSegments(g3d);
        renderGroups(g3d);
        renderBuffer(g3d);
    }

    private void renderBuffer(Graphics3D g3d) {
        // bufferTransform stays the identity, so the quad is drawn in world space.
        g3d.render(tunnelBuffer, stripArray, floorAppearance, bufferTransform);
    }

    // Renders orbiting segment rings
    private void renderSegments(Graphics3D g3d) {
        g3d.resetLights();
        Transform lightXform = new Transform();
        lightXform.postRotate(40.0F, 1.0F, 0.0F, 0.0F);
        g3d.addLight(light, lightXform);

        for (int i = 0; i < segmentCount; ++i) {
            // Each orbiter receives both ring models and the current travel.
            segments[i].render(g3d, ringNode, ringNodeAlt, travel);
        }
    }

    // Renders all group nodes for current frame
    private void renderGroups(Graphics3D g3d) {
        Transform xform = new Transform();
        // Groups slide down by the travel distance while the camera curves stay independent of it.
        xform.postTranslate(0.0F, -travel, 0.0F);
        renderedCount = 0;

        if (groupCount > 0) {
            for (int i = 0; i < groupCount; ++i) {
                if (groups[i] != null) {
                    groups[i].render(g3d, frame, xform);
                }
            }
        }
    }

    // Renders mode 1 (tunnel scroll with groups)
    private void renderMode1(Graphics3D g3d) {
        g3d.resetLights();
        Transform xform = new Transform();
        // The light sits at a fixed camera-relative offset because the camera transform is
        // multiplied on after the translation.
        xform.postTranslate(0.0F, 190.0F, -696.0F);
        xform.postMultiply(cameraTransform);
        g3d.addLight(light, xform);
        // The mode is set back to OMNI every frame because the previous frame left the same Light
        // in AMBIENT mode.
        light.setMode(Light.OMNI);
        light.setIntensity(1.0F);
        renderGroups(g3d);
        g3d.resetLights();
        light.setMode(Light.AMBIENT);

        // Pulsing light intensity
        double pulse = Math.cos(elapsedTicks / 10.0F) / 2.0;
        // The pulse keeps ambient intensity between 1.0 and 2.0 while the tunnel quad is drawn.
        light.setIntensity((float) (1.5 + pulse));

        g3d.addLight(light, xform);
        renderBuffer(g3d);
    }

    // Renders mode 0 (standard lane scrolling tunnel)
    private void renderMode0(Graphics3D g3d) {
        g3d.resetLights();
        Transform lightXform = new Transform();
        // The light direction is tilted 20 degrees about X relative to the camera.
        lightXform.postRotate(-20.0F, 1.0F, 0.0F, 0.0F);
        lightXform.postMultiply(cameraTransform);
        g3d.addLight(light, lightXform);

        // Calculate which lane to start from based on scroll position
        QuadMesh firstLane = getLane(0);
        // frameHeight 100 and 5 lanes give totalHeight 500; progress 1234.5 gives scrollOffset 234
        // and laneIndex 2. A zero height or lane count makes the integer remainder throw
        // ArithmeticException.
        int frameHeight = (int) firstLane.frameHeight;
        int totalHeight = frameHeight * laneSet.segmentCount;
        int scrollOffset = (int) progress % totalHeight;
        int laneIndex = (int) (scrollOffset / (float)frameHeight);

        // Render 8 lanes starting from scroll position
        Transform laneXform = new Transform();
        // For that example laneY is -400 - 0.34 * 100 = -434, the fractional part shifting lanes
        // smoothly between whole steps.
        float laneY = -4.0F * firstLane.frameHeight - (scrollOffset / (float)frameHeight - laneIndex) * firstLane.frameHeight;
        laneXform.postTranslate(0.0F, laneY, 0.0F);

        // Eight lanes are drawn, each moved up by its own frameHeight first; from laneIndex 2 with
        // 5 lanes they are 3, 4, 0, 1, 2, 3, 4, 0.
        for (int i = 1; i < 9; ++i) {
            QuadMesh lane = getLane(i + laneIndex);
            laneXform.postTranslate(0.0F, lane.frameHeight, 0.0F);
            lane.render(g3d, laneXform);
        }

        renderGroups(g3d);
        renderBuffer(g3d);
    }

    // Returns lane mesh by index, wrapping around the lane count
    private QuadMesh getLane(int index) {
        // Subtracts the lane count until the index fits: 7 with 5 lanes returns lane 2. Callers
        // pass non-negative indices, and the count must be positive for the recursion to end.
        if (index < laneSet.segmentCount) {
            return laneSet.segments[index];
        }
        return getLane(index - laneSet.segmentCount);
    }

    // Creates a new orbit segment
    private void spawnSegment(int spawnTime, int index) {
        // The slot is index minus spawnTime, so the array always holds consecutive orbiter indices
        // starting at spawnTime.
        segments[index - spawnTime] = new Orbiter(index, orbiterSeed, minOrbitSpeed, maxOrbitSpeed, visibilityChance, segmentUnit, altNodeChance);
    }

    public final void dispose(Graphics3D g3d) {
        if (!loaded) return;

        // Cleared first so any later update, render or dispose returns immediately.
        loaded = false;
        g3d.setCamera(null, null);
        g3d.resetLights();

        driftTrack = null;
        speedTrack = null;
        translateZTrack = null;
        translateYTrack = null;
        translateXTrack = null;
        rollTrack = null;
        yawTrack = null;
        pitchTrack = null;
        fovTrack = null;
        groups = null;
        laneSet = null;
        segments = null;
        materialAppearance = null;
        floorAppearance = null;
        wallAppearance = null;
        sideTexture = null;
        overlayTexture = null;
        mainTexture = null;
        ringNodeAlt = null;
        ringNode = null;
        rootNode = null;
        ringFog = null;
        fog = null;
    }

    // Reads n floats from stream
    public static final float[] readFloats(DataInputStream data, int count) throws Exception {
        // Reads count values in stream order; a negative count throws NegativeArraySizeException
        // and running out of data throws EOFException.
        float[] arr = new float[count];
        for (int i = 0; i < count; ++i) {
            arr[i] = data.readFloat();
        }
        return arr;
    }

    // Reads n booleans from stream
    public static final boolean[] readBooleans(DataInputStream data, int count) throws Exception {
        boolean[] arr = new boolean[count];
        for (int i = 0; i < count; ++i) {
            arr[i] = data.readBoolean();
        }
        return arr;
    }

    // Reads n bytes from stream
    public static final byte[] readBytes(DataInputStream data, int count) throws Exception {
        byte[] arr = new byte[count];
        for (int i = 0; i < count; ++i) {
            arr[i] = data.readByte();
        }
        return arr;
    }

    // Reads group nodes from stream and links them to the given nodes
    private void readGroups(DataInputStream data, Node[] nodes) throws Exception {
        // A count of zero or less leaves groups unassigned; renderGroups skips them through the
        // same check.
        groupCount = data.readInt();

        if (groupCount > 0) {
            groups = new SceneNode[groupCount];
            for (int i = 0; i < groupCount; ++i) {
                groups[i] = new SceneNode(data);
                // groupId must index the node array the build routine passed in.
                groups[i].node = nodes[groups[i].groupId];
            }
        }
    }

    static {
        // Four vertices of three byte components, filled per load by readTunnel.
        normals = new VertexArray(4, 3, 1);
    }
}
