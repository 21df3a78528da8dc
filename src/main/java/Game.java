import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The first screen: it opens the main menu, options and help, and plays a stage with the chosen
 * ship over its 3D background, after the planet system's cutscene on the system's first stage.
 * It holds the sprites, their templates and lanes, and the unlocked stage count.
 */
public final class Game extends GameUtils {
    /** Highest stage that may be chosen. */
    public static int unlockedCount;
    /** Templates of the last loaded map. */
    public Sprite[] spriteTemplates;
    /** Launch and pickup effect. */
    public Animation animationFrames;
    public Battle player;
    /** Chosen ship and stage. */
    public int selectedStage;
    public int stageIndex;
    /** Every live sprite, in drawing order. */
    public Vector targets = new Vector();
    /** 0 shots, missiles and pickups; 1 the player's ship; 2 enemies. */
    public Vector[] lanes = { new Vector(), new Vector(), new Vector() };
    /** The stage's enemies: frame, template, x, y. */
    public int[][] placements;
    public int placed;
    public int frame;
    public SceneManager sceneManager;
    /** 0 out of a stage (shown, it opens the main menu), 1 help, 2 cutscene, 3 playing, 4 game over, 5 stage clear. */
    public byte state;
    public int timer;
    /** Menu shown: 1 main, 2 options. */
    public int menuId;
    public String[] helpLines;
    public String numberText;
    public int numberX;
    public int numberY;
    public int numberTimer;

    public Game() throws Exception {
        Sprite.metagame = this;
        Battle.canvas = canvas;
        loadPak();
        initSinTable();
        Fonts.loadFontSets();
        animationFrames = new Animation("spark");
        try {
            byte[] saved = Fonts.loadRecord("settings");
            for (int i = 0; i < 3; i++) {
                Fonts.optionEnabled[i] = saved[i] != 0;
            }
            unlockedCount = saved[3];
        } catch (Exception e) {
            // First run: everything on, only the first stage open.
        }
        sceneManager = new SceneManager(this);
    }

    public static String[] stageNames() {
        String[] names = new String[9];
        for (int i = 0; i < names.length; i++) {
            names[i] = getString(13 + i);
        }
        return names;
    }

    /** Opens the main menu (1), the options (2) or the help (3). */
    public void showScreen(int n) {
        menuId = n;
        if (n == 3) {
            helpLines = wrapText(getText(9, true), width - 8, Fonts.smallFont);
            state = 1;
            canvas.setScreen(this);
            return;
        }
        String[] labels = new String[n == 1 ? 4 : 3];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = n == 1 ? getString(i) : optionLabel(i);
        }
        MenuController menu = new MenuController();
        menu.setup(labels, null, this);
        canvas.setScreen(menu);
        if (n == 1) {
            Fonts.playTrack(1, -1);
        }
    }

    private static String optionLabel(int item) {
        return getString(4 + item) + ": " + getString(Fonts.optionEnabled[Fonts.optionOrder[item]] ? 7 : 8);
    }

    private static void saveSettings() throws Exception {
        byte[] data = new byte[4];
        for (int i = 0; i < 3; i++) {
            data[i] = (byte) (Fonts.optionEnabled[i] ? 1 : 0);
        }
        data[3] = (byte) unlockedCount;
        Fonts.saveRecord("settings", data);
    }

    public void onSelect(MenuController source, int index, String label, byte action) throws Exception {
        if (menuId == 1) {
            if (action == 0) {
                if (index == 0) {
                    new SelectScreen(this, (byte) 1, null);
                } else if (index == 3) {
                    canvas.stopRunning();
                } else {
                    showScreen(index + 1);
                }
            }
        } else if (action == 1) {
            showScreen(1);
        } else if (action == 0) {
            int flag = Fonts.optionOrder[index];
            Fonts.optionEnabled[flag] = !Fonts.optionEnabled[flag];
            source.labels[index] = optionLabel(index);
            saveSettings();
            if (flag == 0) {
                if (Fonts.optionEnabled[0]) {
                    Fonts.playTrack(1, -1);
                } else {
                    Fonts.stopMusic();
                }
            }
        }
    }

    /**
     * Reads a map: its sprite templates and, for a stage (level 0 or more), the enemies to place.
     * Each template: sheet name, group, mode, kind, subtype, attach point (bytes), health, damage,
     * score (shorts), countdown, interval (bytes), expires, drop, child (bytes), then its steps (a
     * byte count, each a short length and the UnitScript bytes). Placements: a short count, each a
     * short frame, a byte template and short x and y in pixels.
     */
    public void loadMap(String name, int level) throws Exception {
        DataInputStream in = new DataInputStream(openStream(name));
        Hashtable sheets = new Hashtable();
        Sprite[] list = new Sprite[in.readShort()];
        for (int i = 0; i < list.length; i++) {
            Sprite t = new Sprite();
            String sheet = in.readUTF();
            t.animation = (Animation) sheets.get(sheet);
            if (t.animation == null) {
                t.animation = new Animation(sheet);
                sheets.put(sheet, t.animation);
            }
            t.group = in.readByte();
            t.mode = in.readByte();
            t.kind = in.readByte();
            t.subtype = in.readByte();
            t.attachPoint = in.readByte();
            t.health = in.readShort();
            t.damage = in.readShort();
            t.score = in.readShort();
            t.countdown = in.readByte();
            t.interval = in.readByte();
            t.expires = in.readBoolean();
            t.drop = in.readByte();
            t.child = in.readByte();
            t.steps = new byte[in.readByte()][];
            for (int s = 0; s < t.steps.length; s++) {
                t.steps[s] = new byte[in.readShort()];
                in.readFully(t.steps[s]);
            }
            t.templates = list;
            list[i] = t;
        }
        spriteTemplates = list;
        if (level >= 0) {
            placements = new int[in.readShort()][];
            for (int i = 0; i < placements.length; i++) {
                placements[i] = new int[] { in.readShort(), in.readByte(), in.readShort(), in.readShort() };
            }
        }
        in.close();
    }

    public void addSprite(Sprite sprite) {
        targets.addElement(sprite);
        if (sprite.group == 4) {
            lanes[1].addElement(sprite);
        } else if (sprite.group == 1) {
            lanes[2].addElement(sprite);
        } else if (sprite.group == 2 || sprite.group == 3) {
            lanes[0].addElement(sprite);
        }
    }

    public void removeSprite(Sprite sprite) {
        targets.removeElement(sprite);
        for (int i = 0; i < lanes.length; i++) {
            lanes[i].removeElement(sprite);
        }
    }

    public void clear() {
        targets.removeAllElements();
        for (int i = 0; i < lanes.length; i++) {
            lanes[i].removeAllElements();
        }
    }

    private static Sprite[] snapshot(Vector v) {
        Sprite[] all = new Sprite[v.size()];
        v.copyInto(all);
        return all;
    }

    private static boolean touch(Sprite a, Sprite b) {
        Animation p = a.animation;
        Animation q = b.animation;
        return p.visible && q.visible && p.x < q.x + q.width && q.x < p.x + p.width && p.y < q.y + q.height
                && q.y < p.y + p.height;
    }

    /** Updates every sprite, then the player's shots hit enemies and enemies hit the ship. */
    public void tick() throws Exception {
        Sprite[] all = snapshot(targets);
        for (int i = 0; i < all.length; i++) {
            if (targets.contains(all[i])) {
                all[i].update();
            }
        }
        Sprite[] shots = snapshot(lanes[0]);
        for (int i = 0; i < shots.length; i++) {
            Sprite[] side = snapshot(lanes[shots[i].group == 3 ? 2 : 1]);
            for (int j = 0; j < side.length && targets.contains(shots[i]); j++) {
                if (targets.contains(side[j]) && touch(shots[i], side[j])) {
                    side[j].onHit(shots[i]);
                }
            }
        }
        Sprite[] enemies = snapshot(lanes[2]);
        Sprite[] ships = snapshot(lanes[1]);
        for (int i = 0; i < enemies.length; i++) {
            for (int j = 0; j < ships.length; j++) {
                if (targets.contains(enemies[i]) && touch(enemies[i], ships[j])) {
                    ships[j].onHit(enemies[i]);
                    enemies[i].onHit(ships[j]);
                }
            }
        }
    }

    /** Draws the sprites and, in a stage, the score, lives, tether gauge and points won. */
    public void drawHud(Graphics g) {
        Sprite[] all = snapshot(targets);
        for (int i = 0; i < all.length; i++) {
            all[i].draw(g);
        }
        if (state < 3) {
            return;
        }
        Fonts.drawAlignedText(g, String.valueOf(player.meter), width - 2, 2, 0, Graphics.TOP | Graphics.RIGHT);
        Fonts.drawAlignedText(g, "*" + Math.max(player.lives, 0), 2, 2, 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawRect(2, height - 8, 41, 5);
        g.setColor(player.tetherGauge == 100 ? 0x3BE3FF : 0x808080);
        g.fillRect(3, height - 7, player.tetherGauge * 40 / 100, 4);
        if (numberTimer > 0) {
            Fonts.drawAlignedText(g, numberText, numberX, numberY, 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (state > 3) {
            g.setFont(Fonts.mediumBoldFont);
            g.setColor(0xFFFFFF);
            Fonts.drawStyledString(g, getString(state == 4 ? 11 : 12), halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** The character panel: a grid scrolling down, opening over 20 frames. */
    public static void drawPanel(Graphics g, int w, int x, int h, int y, int opening, int scroll, int lineWidth, int lineHeight) {
        g.setClip(x, y, w * Math.min(opening, 20) / 20, h);
        g.setColor(0x001830);
        g.fillRect(x, y, w, h);
        g.setColor(0x0060A0);
        for (int ly = y + scroll % 16 - 16; ly < y + h; ly += 16) {
            g.fillRect(x, ly, w, lineHeight);
        }
        for (int lx = x + 8; lx < x + w; lx += 16) {
            g.fillRect(lx, y, lineWidth, h);
        }
        g.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
    }

    /** Back from the character choice to the stage map it was entered from. */
    public void pause() {
        clear();
        canvas.setScreen(((MenuController) canvas.screen).previous);
        Fonts.playTrack(10, -1);
    }

    /** Starts the stage chosen with the ship in player, after the system's cutscene on its first stage. */
    public void enter(MenuController menu, SelectScreen screen) throws Exception {
        screen.release();
        clear();
        player.autoPilot = false;
        player.reset(false);
        if (stageIndex % 3 == 0) {
            Fonts.playTrack(0, 1);
            sceneManager.loadCutscene(stageIndex / 3);
            state = 2;
            canvas.setScreen(this);
        } else {
            startStage();
        }
    }

    private void startStage() throws Exception {
        canvas.setScreen(createLoadingScreen(null));
        loadMap("stage" + stageIndex + ".map", stageIndex);
        sceneManager.enterLevel(stageIndex);
        clearCurrent();
        player.resetFrom(player.shipTemplates[1]);
        player.placeAligned(halfWidth, height, Graphics.HCENTER | Graphics.TOP, true);
        player.turrets[0].register();
        player.turrets[1].register();
        player.register();
        frame = 0;
        placed = 0;
        numberTimer = 0;
        state = 3;
        Fonts.playTrack(2 + stageIndex / 3, -1);
        canvas.setScreen(this);
    }

    public void updateFrame() throws Exception {
        if (state == 0) {
            showScreen(1);
        } else if (state == 1) {
            if (canvas.consumePressed(16 | Fonts.selectKey | Fonts.backKey)) {
                showScreen(1);
            }
        } else if (state == 2) {
            sceneManager.updateScene();
            if (sceneManager.state == 1) {
                startStage();
            }
        } else {
            ++frame;
            while (placed < placements.length && placements[placed][0] <= frame) {
                int[] p = placements[placed++];
                Sprite enemy = new Sprite(spriteTemplates[p[1]]);
                enemy.moveTo(p[2] << 10, p[3] << 10);
                enemy.register();
            }
            tick();
            sceneManager.update();
            if (numberTimer > 0) {
                --numberTimer;
            }
            if (state == 3) {
                if (player.lives < 0) {
                    state = 4;
                    timer = 45;
                    Fonts.playTrack(9, 1);
                } else if (placed == placements.length && lanes[2].isEmpty()) {
                    state = 5;
                    timer = 45;
                    Fonts.playTrack(13, 1);
                    unlockedCount = Math.max(unlockedCount, Math.min(stageIndex + 1, 8));
                    saveSettings();
                }
            } else if (--timer <= 0) {
                sceneManager.release();
                clear();
                if (state == 4) {
                    showScreen(1);
                } else {
                    new SelectScreen(this, (byte) 1, null);
                }
                state = 0;
            }
        }
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (state == 1) {
            g.setFont(Fonts.smallFont);
            g.setColor(0xFFFFFF);
            for (int i = 0; i < helpLines.length; i++) {
                Fonts.drawStyledString(g, helpLines[i], 4, 4 + i * Fonts.smallLineHeight, Graphics.TOP | Graphics.LEFT);
            }
        } else if (state == 2) {
            sceneManager.drawScene(g);
        } else if (state >= 3) {
            sceneManager.draw(g);
            drawHud(g);
        }
    }
}
