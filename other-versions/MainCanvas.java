/*
 * Runs a MIDP game on a full-screen canvas. The constructor reads application properties for
 * soft-key order and language, shows the canvas and starts a thread in run(). Each frame of about
 * 65 ms, run() updates the current ScreenResources and then forces a synchronous repaint. Key
 * events become action bit masks in heldKeys and pressedKeys, which screens poll through
 * consumePressed and isHeld. One static Player holds the music: hideNotify stops it and records
 * the track in pendingMusic, and the loop restarts that track once the canvas is shown and no
 * longer suspended.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {

    public static boolean modeFlag = false;
    public static boolean scoreMultiplierActive = false;

    // Font metadata (boldFont+plainFont)
    public static final Font boldFont = Font.getFont(0, 1, 8);
    public static final int boldFontHeight = boldFont.getHeight();
    public static final int boldFontLineHeight = boldFont.getHeight() + 0;
    public static final Font plainFont = Font.getFont(0, 0, 8);
    public static final int plainFontHeight = plainFont.getHeight();
    public static final int plainFontLineHeight = plainFont.getHeight() + 0;
    /**
     * Font constants 0, 1, 0 mean system face, bold, SIZE_MEDIUM, so this font is larger than
     * boldFont and plainFont, which use SIZE_SMALL (8).
     */
    public static final Font smallFont = Font.getFont(0, 1, 0);
    public static final int smallFontHeight = smallFont.getHeight() + 0;

    public static int[] layoutModes = new int[]{0, 2};
    public static boolean[] enabledFlags = new boolean[]{true, true};

    // Per glyph set: first and last character covered, and the glyph index
    // of each character in that range (-1 = drawn with the system font)
    public static final short[] charMin = new short[]{0x30, 0x2a}; // '0', '*'
    public static final short[] charMax = new short[]{0x39, 0x39}; // '9'
    /**
     * drawCharSeq indexes each row with rawChar - charMin, so a row must hold charMax - charMin +
     * 1 entries. For example, '-' (0x2d) in set 1 gives index 3, which is glyph 11; ',' gives -1
     * and is drawn with the system font.
     */
    public static final byte[][] charMaps = new byte[][]{
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},             // '0' to '9'
        {12,10,-1,11,-1,-1,0,1,2,3,4,5,6,7,8,9}      // '*' to '9'
    };
    /**
     * Set before anything else in the constructor, because showFatalError and vibrate use it
     * statically.
     */
    private static Display display;

    private boolean running = false;
    public ScreenResources currentScreen;
    public static int screenWidth;
    public static int screenHeight;

    // Key state as action bit masks
    public int heldKeys = 0;
    /**
     * Bits are set on press and cleared only by consumePressed or resetInput, so a press is
     * reported once even if the key was released before the screen polled.
     */
    public int pressedKeys;
    public int lastKey = 0;
    // Glyph sets used for sprite text
    public static CharSet[] charSets = new CharSet[2];
    public static Random random = new Random();
    /**
     * The defaults equal the masks getGameAction returns for key codes -6 and -7. The constructor
     * swaps them when the ms-skPos property is 1.
     */
    public static int keyMaskA = 1024;
    public static int keyMaskB = 2048;
    /**
     * Set by showNotify and cleared by the run loop, which then forces one repaint while the
     * canvas is not updating.
     */
    public boolean wasShown;

    // Language name table
    public static final String[] languageNames = new String[]{
        "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL", "PORTUGUÊS"
    };
    /**
     * Parallel to languageNames by index. English uses "lang", which matches the default file
     * /lang.dat.
     */
    public static final String[] languageCodes = new String[]{
        "lang", "fr", "de", "it", "es", "pt"
    };

    // Language loading
    public LanguageStrings language;

    // Running canvas
    public static MainCanvas instance;

    // When set, hideNotify does nothing
    public boolean exiting;
    // One-shot flag used to cancel the next hideNotify when this canvas
    // switches the display to another Displayable
    public boolean ignoreHide = false;
    // Music to resume once the canvas runs again
    public static int pendingMusic = -1;
    public static int pendingLoops = 0;
    // True while game music is suspended (due to hide/overlay)
    public static boolean musicSuspended = false;
    /**
     * paint draws nothing unless this is set, so repaints that requestRepaint did not ask for
     * leave the screen untouched.
     */
    public boolean needsRepaint = false;
    
    // Toggled with the * key
    public boolean muted;

    // Debug code & text info
    public static int errorCode = 0;
    public static String debugText = "";

    // Music resources, played from <name>.mid
    public static final String[] musicNames = new String[]{
        "intro", "theme", "earth", "lava", "tech",
        "earth_boss", "lava_boss", "tech_boss", "endgame", "gameover",
        "planetselect", "planetselected", "charselected", "levelcomplete",
    };
    // 1 = track is resumed after the canvas was hidden while it played
    public static final byte[] loopFlags = new byte[]{
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 0,
        1, 0, 0, 1
    };
    // Music control variables
    public static Player musicPlayer;
    /**
     * Index into musicNames and loopFlags, or -1 once stopped.
     */
    public static int currentMusic;
    /**
     * Holds -1 rather than 0 when playMusic was asked for endless looping.
     */
    public static int currentLoops;

    public MainCanvas(MIDlet pMidlet) {
        // Passing false keeps keyPressed and keyReleased callbacks coming, and the key handling
        // below relies on them.
        super(false);
        setFullScreenMode(true);
        // Set first: switchDisplayable and the fatal error form use them.
        display = Display.getDisplay(pMidlet);
        instance = this;
        try {
            setFullScreenMode(true);
            ScreenResources.canvas = this;
            // Query dimensions on startup
            screenWidth = getWidth();
            screenHeight = getHeight();
            int keyOrder = 0;
            String swapped;
            if ((swapped = (((MIDlet)(MidletHolder.instance)).getAppProperty("ms-skPos"))) != null) {
                // A non-numeric value throws NumberFormatException, which the catch below turns
                // into the fatal error form.
                keyOrder = Integer.parseInt(swapped.trim());
            }
            if (keyOrder == 1) {
                // Swap the soft key masks
                keyMaskA = 2048;
                keyMaskB = 1024;
            }
            String localeVal = pMidlet.getAppProperty("ms-multiLang");
            if (localeVal != null) {
                localeVal = localeVal.trim();
                if (localeVal.equals("1")) {
                    ScreenResources.prepareLanguageMenu();
                    // Let the player pick the language
                    LanguageStrings.setScreenSize(screenWidth, screenHeight);
                    language = new LanguageStrings();
                    language.setup(null, languageNames, language);
                    switchDisplayable(language);
                } else {
                    // Load the given language file; its name without ".dat" is the language code
                    ScreenResources.loadStrings("/" + localeVal);
                    // For example, "fr.dat" gives the code "fr". A value without ".dat" makes
                    // indexOf return -1, and substring then throws into the fatal error handler.
                    LanguageStrings.languageCode = localeVal.substring(0, localeVal.indexOf(".dat"));
                }
            } else {
                // Default language file
                ScreenResources.loadStrings("/lang.dat");
            }
            display.setCurrent(this);
            // The new thread runs run(), the game loop.
            new Thread(this).start();
        } catch (Exception e) {
            MainCanvas.showFatalError(e.toString());
        }
    }

    // Random numbers

    public static int randomBelow(int bound) {
        // A zero bound would otherwise divide by zero in the modulo.
        if (bound == 0) {
            return 0;
        }
        return MainCanvas.randomRange(0, bound);
    }

    private static int randomRange(int min, int max) {
        // For a positive range this yields min to max - 1; for example, randomBelow(6) gives 0
        // through 5.
        return min + (Math.abs(random.nextInt()) % (max - min));
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    // Data saving

    public static void saveRecord(String pName, byte[] pData) throws Exception {
        // Passing true creates the store if it does not exist. Each name holds a single record, ID
        // 1, the first ID in a new store.
        RecordStore rs1 = RecordStore.openRecordStore(pName, true);
        try {
            if (rs1.getNumRecords() == 0) {
                rs1.addRecord(pData, 0, pData.length);
            } else {
                // Later saves overwrite record 1 in place instead of adding records.
                rs1.setRecord(1, pData, 0, pData.length);
            }
        } finally {
            // Closing in finally releases the store even when the write throws.
            rs1.closeRecordStore();
        }
    }

    public static byte[] loadRecord(String pName) throws Exception {
        // Passing false makes this throw if the store was never saved, so callers must handle a
        // first run.
        RecordStore rs1 = RecordStore.openRecordStore(pName, false);
        byte[] fileData = rs1.getRecord(1);
        rs1.closeRecordStore();
        return fileData;
    }

    // Sprite font text handling

    public static int textWidth(byte set, String str) {
        // Adjacent glyphs overlap by one pixel. With glyphWidth 7, "123" is 21 - 2 = 19 wide. The
        // formula counts every character as a glyph, and an empty string gives 1.
        return charSets[set].glyphWidth * str.length() - (str.length() - 1);
    }

    public static int charHeight(byte set) {
        return charSets[set].glyphHeight;
    }

    // MIDP events + input

    public final void showNotify() {
        wasShown = true;
        ignoreHide = false;
        // Any keys held while the app was hidden are cleared
        resetInput();
        if (currentScreen != null) {
            // Lets the active screen refresh its own state on return.
            currentScreen.onShow();
        }
    }

    public final void hideNotify() {
        if (exiting) {
            return;
        }
        resetInput();
        if (currentScreen != null) {
            // A hide caused by switchDisplayable, an already suspended game, or no pause data
            // leaves music alone; otherwise the game becomes suspended and the music stops.
            if (ignoreHide) {
            } else if (musicSuspended || ScreenResources.pauseData == null) {
            } else {
                musicSuspended = true;
                if (musicPlayer != null) {
                    // State 400 is Player.STARTED. Only tracks marked 1 in loopFlags are queued
                    // for resume.
                    if (musicPlayer.getState() == 400 && loopFlags[currentMusic] == 1) {
                        // Still playing: remember it to resume once shown again
                        pendingMusic = currentMusic;
                        pendingLoops = currentLoops;
                    }
                }
                MainCanvas.stopMusic();
            }
            // The one-shot flag is consumed whatever branch ran.
            ignoreHide = false;
        }
    }

    public final void switchDisplayable(Displayable pDisplayable) {
        if (pDisplayable == null) {
            return;
        }
        Displayable current;
        // Asking for the current displayable changes nothing and does not arm ignoreHide.
        if ((current = (display.getCurrent())) == pDisplayable) {
            return;
        }
        // Leaving this canvas: the coming hideNotify is not a real pause
        if (current == this) {
            ignoreHide = true;
        }
        display.setCurrent(pDisplayable);
    }

    // Draws text with a glyph set; align uses anchor bits
    // (8 right, 1 horizontal center, 0x20 bottom, 2 vertical center)
    public static void drawAligned(Graphics g, String text, int x, int y, int set, int align) {
        // The bits match Graphics.RIGHT, HCENTER, BOTTOM and VCENTER. For example, with RIGHT and
        // glyphWidth 7, "42" is 13 wide, so x = 100 becomes 87.
        if ((align & 8) != 0) {
            x -= MainCanvas.textWidth((byte) set, text);
        } else if ((align & 1) != 0) {
            x -= MainCanvas.textWidth((byte) set, text) / 2;
        }
        if ((align & 0x20) != 0) {
            y -= MainCanvas.charHeight((byte) set);
        } else if ((align & 2) != 0) {
            y -= MainCanvas.charHeight((byte) set) / 2;
        }
        MainCanvas.drawCharSeq(g, text, x, y, set);
    }

    private static void drawCharSeq(Graphics g, String text, int x, int y, int set) {
        int len = text.length();
        int i = 0;
        while (true) {
            if (i >= len) {
                break;
            }
            char rawChar;
            if ((rawChar = text.charAt(i)) < charMin[set] || rawChar > charMax[set]) {
                // Characters outside the set are skipped
            } else {
                byte converted;
                int rawDist;
                // A -1 entry means the set has no glyph for this character.
                if ((converted = charMaps[set][rawChar - charMin[set]]) != (byte) -1) {
                    charSets[set].setGlyph(converted);
                    charSets[set].draw(g, x, y);
                    // The advance is one less than the glyph width, so neighbours share a pixel
                    // column, matching textWidth.
                    rawDist = charSets[set].glyphWidth - 1;
                } else {
                    // No glyph: draw the character with the current system font
                    byte[] c = new byte[]{(byte) rawChar};
                    String part = new String(c);
                    // Anchor 20 is TOP | LEFT, the same corner the glyphs use.
                    g.drawString(part, x, y, 20);
                    rawDist = g.getFont().stringWidth(part);
                }
                x += rawDist;
            }
            i++;
        }
    }

    // drawString shifted up 2 pixels; vertical center becomes a top anchor
    public static void drawText(Graphics g, String str, int x, int y, int align) {
        y -= 2;
        if ((align & 2) != 0) {
            y -= g.getFont().getHeight() >> 1;
            // drawString rejects VCENTER for text, so y is moved up half a font height and TOP
            // (0x10) is used instead. For example, with a 12-pixel font, y = 50 becomes 42.
            align = align & ~2 | 0x10;
        }
        g.drawString(str, x, y, align);
    }

    // Current UI screen changer
    public final void setCurrentScreen(ScreenResources pScreen) {
        // Keys are reset any time screens switch
        resetInput();
        // onShow runs before the assignment, so currentScreen still refers to the previous screen
        // during it.
        pScreen.onShow();
        currentScreen = pScreen;
    }

    // Repaint handling control
    public final void requestRepaint() {
        needsRepaint = true;
        repaint();
        // serviceRepaints blocks until paint finishes, so the frame's drawing counts toward the
        // loop's timing.
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Only allow repaints at time of request
        if (needsRepaint) {
            needsRepaint = false;
            // While suspended only the pause screen is drawn
            if (musicSuspended) {
                ScreenResources.drawPaused(g, getWidth(), getHeight());
            } else if (currentScreen != null) {
                currentScreen.draw(g);
            }
        }
    }

    /**
     * Returns action bit masks, not MIDP game action constants. Number keys come first: 2, 8, 4
     * and 6 give up 1, down 2, left 4 and right 8, and 5 gives 16. Keys 0, 1, 3, 7 and 9 give 32
     * to 512, and soft keys -6 and -7 give 1024 and 2048. Key -11 gives 0, which sets no bits.
     */
    public final int getGameAction(int key) {
        try {
            switch (key) {
                case -11:
                    return 0;
                case -7:
                    return 2048;
                case -6:
                    return 1024;
                case 50:
                    return 1;
                case 52:
                    return 4;
                case 54:
                    return 8;
                case 56:
                    return 2;
                case 48:
                    return 32;
                case 49:
                    return 64;
                case 51:
                    return 128;
                case 55:
                    return 256;
                case 57:
                    return 512;
                case 53:
                    return 16;
            }
            // Other keys fall back to the platform's UP, DOWN, LEFT, RIGHT and FIRE, mapped to the
            // same masks.
            switch (super.getGameAction(key)) {
                case 1:
                    return 1;
                case 6:
                    return 2;
                case 2:
                    return 4;
                case 5:
                    return 8;
                case 8:
                    return 16;
            }
            // 4096 marks a key with no known action.
            return 4096;
        } catch (Exception e) {
            // Invalid key code: no action
            return 4096;
        }
    }

    // Name of the number key bound to an action
    public final String getKeyNameForAction(int action) {
        // Inverts the number-key part of getGameAction. For example, action 16 gives key code 53,
        // the '5' key. Soft-key and unknown masks fall to key code 0.
        int fake;
        switch (action) {
            case 1: {
                fake = 50;
                break;
            }
            case 2: {
                fake = 56;
                break;
            }
            case 4: {
                fake = 52;
                break;
            }
            case 8: {
                fake = 54;
                break;
            }
            case 16: {
                fake = 53;
                break;
            }
            case 32: {
                fake = 48;
                break;
            }
            case 64: {
                fake = 49;
                break;
            }
            case 128: {
                fake = 51;
                break;
            }
            case 256: {
                fake = 55;
                break;
            }
            case 512: {
                fake = 57;
                break;
            }
            default: {
                fake = 0;
                break;
            }
        }
        return super.getKeyName(fake);
    }

    public final void keyPressed(int keycode) {
        // Key code 42 is '*'. While the game is suspended it also clears the suspension and is not
        // passed on as an action, so the run loop resumes updating.
        if (keycode == 42) {
            muted = !muted;
            if (musicSuspended) {
                musicSuspended = false;
                return;
            }
        }
        pressKey(this.getGameAction(keycode));
        if (currentScreen != null) {
            currentScreen.onKeyPressed(keycode);
        }
    }

    public final boolean anyKeyHeld() {
        return heldKeys != 0;
    }

    public final void resetInput() {
        pressedKeys = 0;
        heldKeys = 0;
        lastKey = 0;
    }

    public final boolean consumePressed(int action) {
        // True if any requested bit was pressed. All requested bits are then cleared, so the next
        // call returns false until a new press.
        boolean r = (pressedKeys & action) != 0;
        pressedKeys &= ~action;
        return r;
    }

    public final boolean isHeld(int action) {
        return (heldKeys & action) != 0;
    }

    public final void keyReleased(int keycode) {
        releaseKey(this.getGameAction(keycode));
    }

    private void pressKey(int action) {
        lastKey = action;
        System.currentTimeMillis();
        heldKeys |= action;
        pressedKeys |= action;
    }

    public final void releaseKey(int action) {
        // lastKey is cleared only if this release matches the most recent press.
        if (action == lastKey) {
            lastKey = 0;
        }
        heldKeys &= ~action;
    }

    // Stops the loop and shows the error with an Exit command
    private static void showFatalError(String string) {
        // instance is set before the constructor's try block, so constructor failures can reach
        // here.
        instance.running = false;
        Form errorScreen = new Form("Fatal error!");
        errorScreen.append(string);
        errorScreen.append("" + errorCode);
        errorScreen.append("\nTest2 ="+debugText);
        // Command type 7 is Command.EXIT. commandAction ends the MIDlet when it is chosen.
        errorScreen.addCommand(new Command("Exit", 7, 1));
        errorScreen.setCommandListener(instance);
        display.setCurrent(errorScreen);
    }

    // Exit method
    public final void stopLoop() {
        this.running = false;
    }

    // STARTUP

    // Loads the two glyph sets
    public static void loadCharSets() throws Exception {
        // Index 0 and 1 must match the rows of charMin, charMax and charMaps.
        charSets[0] = new CharSet("schars");
        charSets[1] = new CharSet("lchars");
    }

    public final void run() {
        try {
            if (currentScreen == null)
                currentScreen = new DeviceSettings();
            this.running = true;
            while (this.running) {
                long startTime = System.currentTimeMillis();
                if(MainCanvas.this.isShown() && !MainCanvas.musicSuspended)
                {
                    if(pendingMusic >= 0)
                    {
                        MainCanvas.playMusic(pendingMusic, pendingLoops);
                        // pendingMusic is cleared only once the player reaches STARTED. A failed
                        // or disabled start is retried every frame.
                        if(musicPlayer != null && musicPlayer.getState() == 400)
                            pendingMusic = -1;
                    }
                    currentScreen.update();
                    MainCanvas.this.requestRepaint();
                }else if(wasShown)
                {
                    wasShown = false;
                    needsRepaint = true;
                    requestRepaint();
                }
                // Frames aim at 65 ms with a minimum 10 ms sleep. For example, 40 ms of work
                // sleeps 25 ms, and 60 ms of work sleeps 10 ms.
                int delay = 65 - (int)(System.currentTimeMillis() - startTime);
                if(delay < 10)
                    delay = 10;
                if(delay > 0)
                    try
                    {
                        Thread.sleep(delay);
                    }catch(Exception e) { }
            }
            if(MidletHolder.instance != null)
            {
                // Reached once stopLoop clears running.
                MidletHolder.instance.destroyApp(true);
                ((MIDlet)(MidletHolder.instance)).notifyDestroyed();
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            MainCanvas.showFatalError(e.toString());
        }
        // Runs after a normal exit and after a failure alike.
        MainCanvas.stopMusic();
    }

    // Misc platform API wrappers

    public static void vibrate(int duration) {
        try {
            // Option 1 gates vibration. Errors from the device are ignored.
            if (((DeviceSettings.isOptionEnabled(1)))) {
                display.vibrate(duration);
            }
        } catch (Exception e) {
        }
    }

    public static void stopMusic() {
        try {
            if (MainCanvas.musicPlayer != null) {
                MainCanvas.musicPlayer.stop();
                MainCanvas.musicPlayer.close();
                MainCanvas.musicPlayer = null;
                // -1 means nothing is playing, which stopMusicIfCurrent and hideNotify rely on.
                currentMusic = -1;
            }
        } catch (Exception e) {
        }
    }

    // Play music
    public static void playMusic(int index, int loops) {
        try {
            // With option 0 off, no player is created, and a queued pendingMusic stays queued.
            if (!(DeviceSettings.isOptionEnabled(0))) {
                // Silence
                return;
            }
            InputStream is = null;
            if (MainCanvas.musicPlayer != null) {
                MainCanvas.musicPlayer.stop();
                MainCanvas.musicPlayer.close();
                MainCanvas.musicPlayer = null;
            }
            if (loops == 0) {
                // setLoopCount rejects 0; -1 means loop forever.
                loops = -1;
            }
            if (!musicSuspended) {
                is = ScreenResources.openResource(MainCanvas.musicNames[index] + ".mid");
                MainCanvas.musicPlayer = Manager.createPlayer(is, "audio/midi");
                MainCanvas.musicPlayer.setLoopCount(loops);
                MainCanvas.musicPlayer.start();
                currentMusic = index;
                currentLoops = loops; // Store for resume
            } else {
                // While suspended, the request is only queued, and the run loop starts it later.
                pendingMusic = index;
                pendingLoops = loops;
            }
        } catch (Exception e) {
        }
    }

    // Stop if current
    public static void stopMusicIfCurrent(int index) {
        try {
            // Stops the music only when index matches the track last started.
            if (index == currentMusic) {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
                currentMusic = -1;
            }
        } catch (Exception e) {
        }
    }

    // Exit the program
    public final void commandAction(Command paramCommand, Displayable paramDisplayable) {
        ((MIDlet)(MidletHolder.instance)).notifyDestroyed();
    }
}
