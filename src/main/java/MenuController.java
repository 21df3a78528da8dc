import javax.microedition.lcdui.Graphics;

/**
 * One list screen for every menu: the language list, the main and options menus, the stage list
 * and the character panels. It moves its selection, draws its items (labels, or frames from a
 * sprite sheet) and hands each choice to its listener's onSelect with an action: 0 confirm,
 * 1 back, 2 moved to the previous item, 3 moved to the next. With an owner it runs and draws the
 * owner's screen under it.
 */
public final class MenuController extends GameUtils {
    /** Code of the loaded language file ("lang" for the default one). */
    public static String langCode = "lang";
    /** Height of the bar the menu draws its item in over an owner's screen. */
    public static int panelHeight;

    public String[] labels;
    public SpriteImage[] frames;
    /** Icon drawn with each item, or null. */
    public SpriteImage[] icons;
    public GameUtils listener;
    /** Screen run and drawn under the menu. */
    public GameUtils owner;
    /** Screen this menu was entered from. */
    public GameUtils previous;
    public int selected;
    /** Whether confirm and back are taken. */
    public boolean[] enabled = { true, true };

    public static void setSize(int w, int h) {
        panelHeight = Math.max(Fonts.smallLineHeight + 4, h / 8);
    }

    public void setup(String[] labels, SpriteImage[] frames, GameUtils listener) {
        this.labels = labels;
        this.frames = frames;
        this.listener = listener;
        selected = 0;
        if (panelHeight == 0) {
            setSize(width, height);
        }
    }

    public void attach(GameUtils previous) {
        this.previous = previous;
    }

    public void setEnabled(byte action, boolean on) {
        enabled[action] = on;
    }

    public void updateFrame() throws Exception {
        int count = labels != null ? labels.length : frames.length;
        int action = -1;
        if (canvas.consumePressed(1 | 4)) {
            selected = (selected + count - 1) % count;
            action = 2;
        } else if (canvas.consumePressed(2 | 8)) {
            selected = (selected + 1) % count;
            action = 3;
        } else if (canvas.consumePressed(16 | Fonts.selectKey)) {
            action = enabled[0] ? 0 : -1;
        } else if (canvas.consumePressed(Fonts.backKey)) {
            action = enabled[1] ? 1 : -1;
        }
        if (action >= 0) {
            listener.onSelect(this, selected, labels != null ? labels[selected] : null, (byte) action);
        }
        if (owner != null && canvas.screen == this) {
            owner.updateFrame();
        }
    }

    public void paint(Graphics g) {
        g.setFont(Fonts.smallFont);
        int line = Fonts.smallLineHeight;
        if (owner != null) {
            owner.paint(g);
            if (frames != null) {
                frames[selected].drawAnchored(g, 0, height, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.setColor(0);
                g.fillRect(0, height - panelHeight, width, panelHeight);
                g.setColor(0xFFFFFF);
                Fonts.drawStyledString(g, "< " + labels[selected] + " >", halfWidth, height - panelHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (icons != null && icons[selected] != null) {
                    icons[selected].drawAnchored(g, 2, height - panelHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                }
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int count = labels.length;
        int y = halfHeight - count * line / 2;
        for (int i = 0; i < count; i++) {
            if (i == selected) {
                g.setColor(0x3BE3FF);
                g.fillRect(0, y, width, line);
                g.setColor(0);
            } else {
                g.setColor(0xFFFFFF);
            }
            Fonts.drawStyledString(g, labels[i], halfWidth, y + line / 2, Graphics.HCENTER | Graphics.VCENTER);
            y += line;
        }
    }

    /** The language list is its own listener: a choice loads that language and starts the game. */
    public void onSelect(MenuController source, int index, String label, byte action) throws Exception {
        if (action == 0) {
            loadStrings("/" + Fonts.languageCodes[index] + ".dat");
            langCode = Fonts.languageCodes[index];
            canvas.setScreen(new Game());
        }
    }
}
