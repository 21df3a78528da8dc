import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

// SceneManager controls 3D scenes for different parts of the game, like loading levels and cutscenes.
public final class SceneManager {
    // Reference to the main game object
    public Game context;
    // The 3D renderer that draws the scenes
    public SceneRenderer scene;
    // 0 while a cutscene is playing, 1 otherwise
    public byte state;

    public SceneManager(Game game) {
        state = 1;
        this.context = game;
    }

    // Load a level by its ID and prepare the scene
    public final void enterLevel(final int levelId) throws Exception {
        // The renderer is created once and reused across levels.
        ensureScene();
        readLevelData(levelId);
    }

    // Create the 3D renderer if it doesn't exist
    private void ensureScene() {
        try {
            // Failures are only printed, so scene stays null if construction throws.
            if (scene == null) {
                scene = new SceneRenderer();
                scene.init(context.width, context.height);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Load level data from a file and tell the renderer to load it
    private void readLevelData(int levelId) throws Exception {
        String fileIndex = "" + levelId;
        // Ids under 10 are zero-padded: 7 opens "level3d_07.dat".
        if (levelId < 10) {
            fileIndex = "0" + String.valueOf(levelId);
        }
        
        DataInputStream in = new DataInputStream(GameUtils.openStream("level3d_" + fileIndex + ".dat"));
        // The file holds an int length followed by the payload, and only the payload goes to
        // loadModel.
        int size = in.readInt();
        
        byte[] data = new byte[size];
        in.readFully(data);
        in.close();
        
        scene.loadModel(levelId, data);
    }

    // Update the 3D scene's animation or game logic
    public final void update() {
        if (scene == null || scene.model == null){
            return;
        }
        scene.model.update();
    }

    // Ask the 3D renderer to draw the scene on the screen
    public final void draw(Graphics g) {
        try {
            scene.render(g);
        }
        catch (Exception ex) {
            // A failed frame is dropped, but endFrame still runs before collecting garbage.
            SceneRenderer.endFrame();
            System.gc();
        }
    }
    
    /**
     * Each row holds two RGB triples: the first three for light 300, the last three for light 301.
     * Row 1 gives 0xFF0000 and 0xFFFF00.
     */
    private static final short[][] colorPresets = {
        {0, 91, 255, 166, 253, 0},
        {255, 0, 0, 255, 255, 0},
        {255, 100, 255, 255, 255, 255}
    };

    // Load a cutscene with a specific appearance based on a preset index
    public final boolean loadCutscene(final int preset) {
        Texture2D skyTexture = null;
        Texture2D objectTexture = null;
        
        // Kept at 1 while loading, so drawScene and updateScene leave the half-built scene alone.
        state = 1;
        ensureScene();
        
        // A loading screen over black is shown while the scene loads.
        GameUtils.canvas.setScreen(GameUtils.createLoadingScreen(null));
        GameUtils.advanceFrame();
        System.gc();
        
        scene.loadScene("cutscene", 10000, 100.0f, true, true, 0, 0, 1000, 1000, 250, false, -1, false);
        
        World theWorld = scene.world;
        
        // Each preset textures one object mesh and hides the other two.
        if (preset == 0) {
            skyTexture = SceneRenderer.loadTexture("sky1", Image2D.RGB);
            objectTexture = SceneRenderer.loadTexture("planet", Image2D.RGB);
            SceneRenderer.findAppearance(scene.world, 302).setTexture(0, skyTexture);
            SceneRenderer.findAppearance(scene.world, 387).setTexture(0, objectTexture);
            ((Mesh)theWorld.find(388)).setRenderingEnable(false);
            ((Mesh)theWorld.find(386)).setRenderingEnable(false);
        }
        else if (preset == 1) {
            skyTexture = SceneRenderer.loadTexture("sky2", Image2D.RGB);
            objectTexture = SceneRenderer.loadTexture("planet", Image2D.RGB);
            SceneRenderer.findAppearance(scene.world, 302).setTexture(0, skyTexture);
            SceneRenderer.findAppearance(scene.world, 388).setTexture(0, objectTexture);
            ((Mesh)theWorld.find(387)).setRenderingEnable(false);
            ((Mesh)theWorld.find(386)).setRenderingEnable(false);
        }
        else {
            skyTexture = SceneRenderer.loadTexture("sky3", Image2D.RGB);
            objectTexture = SceneRenderer.loadTexture("pyramide", Image2D.RGB);
            SceneRenderer.findAppearance(scene.world, 302).setTexture(0, skyTexture);
            SceneRenderer.findAppearance(scene.world, 386).setTexture(0, objectTexture);
            ((Mesh)theWorld.find(387)).setRenderingEnable(false);
            ((Mesh)theWorld.find(388)).setRenderingEnable(false);
        }
        
        if (SceneRenderer.mipmapSupported) {
            objectTexture.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
        }
        
        // preset must be 0..2. Other values take the else branch above but overflow this three-row
        // table.
        final short[] colors = colorPresets[preset];
        ((Light)theWorld.find(300)).setColor(colors[0] << 16 | colors[1] << 8 | colors[2]);
        ((Light)theWorld.find(301)).setColor(colors[3] << 16 | colors[4] << 8 | colors[5]);
        
        // Playback starts only after everything is set up, and the loading screen is then removed.
        state = 0;
        GameUtils.clearCurrent();
        return true;
    }

    // Advance the cutscene and release it once it has finished
    public final void updateScene() {
        if (scene == null || scene.world == null) {
            return;
        }
        // When advance reports the end, the cutscene scene is disposed and state returns to 1.
        if (state == 0 && scene.advance()) {
            state = 1;
            scene.dispose();
        }
    }

    // Draw the current scene to the screen
    public final void drawScene(Graphics g) {
        if (state == 0) {
            try {
                scene.render(g);
            }
            catch (Exception ex) {}
        }
    }

    // Clear the scene and free up memory
    public final void release() {
        if (scene != null) {
            scene.dispose();
            scene.unloadModel();
        }
        // Runs even when no scene was ever created.
        SceneRenderer.clearEnvironment();
        System.gc();
    }
}
