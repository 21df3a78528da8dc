import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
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
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that runs the main loop on its own thread. It also keeps key state as bit
 * flags, draws bitmap and system text, and owns the MIDI players and record store helpers.
 */
public final class Fonts extends GameCanvas implements Runnable, CommandListener {

	public static boolean loading = false;

	public static boolean sessionActive = false;

	/** Small bold system font. */
	public static final Font smallBoldFont;

	/** Baseline of the small bold font. */
	public static final int smallBoldBaseline;

	/** Height of the small bold font. */
	public static final int smallBoldHeight;

	/** Small plain system font. */
	public static final Font smallFont;

	/** Baseline of the small plain font. */
	public static final int smallBaseline;

	/** Line height for the small plain font. */
	public static final int smallLineHeight;

	/** Medium bold system font. */
	public static final Font mediumBoldFont;

	/** Baseline of the medium bold font. */
	public static final int mediumBaseline;

	/** Line height for the medium bold font. */
	public static final int mediumLineHeight;

	/** Option shown at each place of the options menu. */
	public static int[] optionOrder;

	/** Options: 0 music, 1 vibration, 2 auto-fire. */
	public static boolean[] optionEnabled;

	/** Keeps the main loop running. */
	private boolean running;

	/** Current screen handling input and rendering. */
	public GameUtils screen;

	/** Canvas width. */
	public static int screenWidth;

	/** Canvas height. */
	public static int screenHeight;

	/** First character drawable by each bitmap font. */
	public static final short[] charRangeStart;

	/** Last character drawable by each bitmap font. */
	public static final short[] charRangeEnd;

	/** Glyph frame per character for each bitmap font (-1 uses the system font). */
	public static final byte[][] glyphIndexTable;

	/** Display of the MIDlet. */
	private static Display display;

	/** Game actions currently held down. */
	public int heldKeys;

	/** Game actions pressed and not yet consumed. */
	public int pressedKeys;

	/** Last pressed game action. */
	public int lastKey;

	/** Bitmap font sprites. */
	public static Animation[] fontSets;

	/** Shared random generator. */
	public static Random random;

	/**
	 * Soft key flag that selects: the left soft key (1024), or the right one when the ms-skPos
	 * property is 1.
	 */
	public static int selectKey;

	/** Soft key flag that goes back: the other soft key. */
	public static int backKey;

	/** Off-screen graphics of the canvas. */
	public Graphics graphics;

	/** Set when the canvas has been shown and needs a repaint. */
	public boolean shownPending;

	/** Names shown in the language menu. */
	public static final String[] languageNames;

	/** Language codes matching {@link #languageNames}. */
	public static final String[] languageCodes;

	/** Language selection menu. */
	public MenuController languageScreen;

	/** Set while switching from this canvas to another displayable. */
	public boolean switchingScreen;

	/** Last track requested but not started. */
	public static int pendingTrack;

	/** Loop count of the {@link #pendingTrack}. */
	public static int pendingLoops;

	/** Set when the music has been released on hide. */
	public static boolean musicSuspended;

	/** When set, hideNotify does nothing. */
	public boolean ignoreHide;

	/** Used to determine if need to repaint. */
	public boolean repaintRequested;

	/** Toggled by the * key. */
	public boolean muted;

	/** File names of audio tracks to be used for the game (without extension). */
	public static final String[] trackNames;

	/** Whether each track is remembered for resuming after a suspend. */
	public static final byte[] trackLoops;

	/** Hold all available players. */
	public static Player[] players;

	/** Player of the current track. */
	public static Player currentPlayer;

	/** Used for audio: to hold track being played index. */
	public static int currentTrack;

	/** Used for audio: to hold current's track loops count. */
	public static int currentLoops;

	/**
	 * Creates the game canvas and shows it.
	 *
	 * @param midlet
	 *            owning MIDlet
	 */
	public Fonts(MIDlet midlet) {

		// Call constructor to initialize the super class instance.
		super(false);

		// Switch to full screen.
		setFullScreenMode(true);

		// Get the off-screen graphics.
		graphics = getGraphics();

		// Probe MIDI player creation; any failure is ignored.
		try {
			Manager.createPlayer(null, "audio/midi");
		} catch (Exception e) {
		}

		// Get display reference; set first, so the fatal error form can be shown.
		display = Display.getDisplay(midlet);

		// Any exception during setup ends in the fatal error form instead of starting the loop.
		try {
			setFullScreenMode(true);

			// Set canvas reference and screen size.
			GameUtils.canvas = this;
			// getHeight is overridden to return 208, so screenHeight is 208 whatever the device
			// height is.
			screenWidth = getWidth();
			screenHeight = getHeight();

			String value;

			// Read the soft key position setting.
			int softKeyPosition = 0;
			// A non-numeric value makes parseInt throw, which lands in the catch below and shows
			// the fatal error form.
			if ((value = MainMidlet.instance.getAppProperty("ms-skPos")) != null) {
				softKeyPosition = Integer.parseInt(value.trim());
			}
			// Only the value 1 swaps the defaults: selectKey becomes 2048 and backKey 1024.
			if (softKeyPosition == 1) {
				// Swap the default values.
				selectKey = 2048;
				backKey = 1024;
			}

			// Try to get multiLang property.
			if ((value = midlet.getAppProperty("ms-multiLang")) != null) {
				// If not null then trim value.
				value = value.trim();

				// If the language should be chosen by the user.
				if (value.equals("1")) {
					GameUtils.loadPak();

					MenuController.setSize(screenWidth, screenHeight);

					languageScreen = new MenuController();

					// Init the language menu.
					languageScreen.setup(languageNames, null, languageScreen);

					// Switch to language menu.
					setScreen(languageScreen);
				}
				// Else load the given language file.
				else {
					// Load project string data
					GameUtils.loadStrings("/" + value);
					// The property must contain ".dat", or indexOf returns -1 and substring
					// throws. For example "fr.dat" gives the code "fr".
					MenuController.langCode = value.substring(0, value.indexOf(".dat"));
				}
			} else {
				// By default load English.
				GameUtils.loadStrings("/lang.dat");
			}

			// Tell the display we will be showing this canvas
			display.setCurrent(this);

			// Start.
			new Thread(this).start();
		} catch (Exception e) {
			showFatalError(e.toString());
		}
	}

	/**
	 * Fixed height used for screenHeight and for the progress bar drawn in paint.
	 */
	public final int getHeight() {
		return 208;
	}

	/**
	 * Generates random in range 0-max (excluding max). If 0 passed 0 will be
	 * returned.
	 *
	 * @return generated random
	 */
	public static int randomBelow(int max) {
		// Returning early keeps randomRange from taking a remainder by zero.
		if (max == 0) {
			return 0;
		}
		return randomRange(0, max);
	}

	/**
	 * Adds the remainder of the absolute random value to min, so randomRange(0, 6) yields 0 to 5.
	 * Equal bounds divide by zero.
	 */
	private static int randomRange(int min, int max) {
		return min
				+ Math.abs(random.nextInt()) % (max - min);
	}

	/**
	 * Return next single random integer.
	 *
	 * @return next random integer.
	 */
	public static int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Saves specified record.
	 *
	 * @param recordName
	 *            record name of save
	 * @param data
	 *            data to save
	 * @throws Exception
	 *             throws exception on exception
	 */
	public static void saveRecord(String recordName, byte[] data) throws Exception {
		// Open/create record store for settings.
		RecordStore store = RecordStore.openRecordStore(recordName, true);

		try {
			// Add settings record if it isn't there yet.
			if (store.getNumRecords() == 0) {
				// The store keeps a single record. The first save adds it as id 1 and later saves
				// overwrite id 1.
				store.addRecord(data, 0, data.length);
			}
			// Else rewrite existing settings record.
			else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			// Close record store, also when writing failed.
			store.closeRecordStore();
		}
	}

	/**
	 * Loads specified record.
	 *
	 * @param recordName
	 *            record name to load
	 * @return byte array if successful (otherwise exception occurs)
	 * @throws Exception
	 *             pass any errors to base instance
	 */
	public static byte[] loadRecord(String recordName) throws Exception {

		// Open existing record store.
		RecordStore store = RecordStore.openRecordStore(recordName, false);

		// Read the first record.
		byte[] data;
		try {
			data = store.getRecord(1);
		} finally {
			// Close record store, also when reading failed.
			store.closeRecordStore();
		}

		// Throws instead of returning null when the store or record 1 does not exist.
		return data;
	}

	/** Width of the text drawn with the given bitmap font. */
	public static int textWidth(byte font, String text) {
		// Glyphs overlap by one pixel, matching the advance in drawGlyphs. Three characters of
		// width 8 give 8 * 3 - 2 = 22. Empty text gives 1. Skipped characters and system-font
		// characters are still counted at the glyph width.
		return fontSets[font].width * text.length() - (text.length() - 1);
	}

	public static int fontLineHeight(byte font) {
		return fontSets[font].height;
	}

	/**
	 * While set, hideNotify returns at once, so hiding the canvas neither suspends nor releases
	 * the music. endSuspend clears it.
	 */
	public final void beginSuspend() {
		ignoreHide = true;
	}

	public final void endSuspend() {
		ignoreHide = false;
	}

	/** Resets input and requests a repaint when the canvas is shown. */
	public final void showNotify() {
		// Set shown pending flag.
		shownPending = true;

		// No more in display transition.
		switchingScreen = false;

		// Reset input.
		resetInput();

		// If need to notify screen.
		if (screen != null) {
			// Notify screen.
			screen.onShow();
		}
	}

	/**
	 * If allowed, start a suspend cycle.
	 */
	public final void hideNotify() {
		// If should ignore hide state.
		if (ignoreHide) {
			return;
		}

		// Reset input.
		resetInput();

		// If need to notify screen.
		if (screen != null) {
			// If not switching displays, not already suspended and strings are
			// loaded.
			if (!switchingScreen && !musicSuspended && GameUtils.strings != null) {

				// Stays set until * is pressed. Meanwhile paint draws only the progress bar, the
				// loop skips screen updates, and playTrack queues its requests.
				musicSuspended = true;

				// If music is playing and the track should be resumed.
				if (currentPlayer != null
						&& currentPlayer.getState() == Player.STARTED
						&& trackLoops[currentTrack] == 1) {

					// Only tracks with trackLoops 1 are remembered. The run loop restarts the
					// pending track once the suspend ends.
					pendingTrack = currentTrack;
					pendingLoops = currentLoops;
				}

				// If currentTrack is valid.
				if (currentTrack != -1) {
					// Release track memory.
					releaseTrack(currentTrack);
				}
			}
			// No more in display transition.
			switchingScreen = false;
		}
	}

	/**
	 * Switches to some other displayable. When switching away from this
	 * canvas the following hideNotify does not suspend the music.
	 *
	 * @param displayable
	 *            next displayable to show
	 */
	public final void switchDisplay(Displayable displayable) {
		// If no displayable.
		if (displayable == null) {
			return;
		}

		Displayable disp;
		// If not switching to same screen.
		if ((disp = display.getCurrent()) != displayable) {
			// If switching from this canvas.
			if (disp == this) {
				// Marks the hide that follows as a screen switch, so hideNotify does not suspend
				// the music. showNotify and hideNotify clear it.
				switchingScreen = true;
			}

			// Switch to target displayable.
			display.setCurrent(displayable);
		}
	}

	/**
	 * Draws text with a bitmap font, aligned by the given anchor.
	 *
	 * @param g
	 *            graphics instance of screen
	 * @param text
	 *            to be drawn
	 * @param x
	 *            position (anchor-aligned)
	 * @param y
	 *            position (anchor-aligned)
	 * @param font
	 *            to use
	 * @param anchor
	 *            to use
	 */
	public static void drawAlignedText(Graphics g, String text, int x, int y, int font, int anchor) {
		// Update target x position to match top left corner anchor.
		if ((anchor & Graphics.RIGHT) != 0) {
			// Uses the full width from textWidth, so the text ends at x.
			x -= textWidth((byte) font, text);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			// Integer halving: a 22 pixel text centred on x = 100 starts at 89.
			x -= textWidth((byte) font, text) / 2;
		}

		// Update target y position to match top left corner anchor.
		if ((anchor & Graphics.BOTTOM) != 0) {
			// Moves up by the whole line height, so the text sits just above y.
			y -= fontLineHeight((byte) font);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= fontLineHeight((byte) font) / 2;
		}

		// Draw processed text.
		drawGlyphs(g, text, x, y, font);
	}

	/** Draws text from the top left corner with a bitmap font. */
	private static void drawGlyphs(Graphics g, String text, int x, int y, int font) {
		// Store text length.
		int length = text.length();

		// Draw each character.
		for (int i = 0; i < length; i++) {
			// store the current character.
			char curChar = text.charAt(i);

			// Skip non drawable chars.
			if (curChar < charRangeStart[font] || curChar > charRangeEnd[font]) {
				// Characters outside the font's range draw nothing and do not advance x.
				continue;
			}

			// A table entry of -1 draws the character with the current system font.
			byte glyphIndex;
			// Set target frame.
			if ((glyphIndex = glyphIndexTable[font][curChar - charRangeStart[font]]) != -1) {
				// Set target frame.
				fontSets[font].selectFrame(glyphIndex);

				fontSets[font].draw(g, x, y);

				// The one-pixel overlap here must stay in step with textWidth.
				x += fontSets[font].width - 1;
			}
			else {
				// Keeps only the low byte of the character. This is enough because both ranges end
				// at 57.
				String str = new String(new byte[] { (byte) curChar });
				g.drawString(str, x, y,
				Graphics.LEFT | Graphics.TOP);
				// Advances by the system font width, which textWidth does not include.
				x += g.getFont().stringWidth(str);
			}
		}
	}

	/**
	 * Used to draw strings on canvas. If the vertical center anchor is
	 * specified, y is shifted up by half the baseline and the anchor is
	 * changed to top.
	 *
	 * @param g
	 *            graphics instance of screen
	 * @param text
	 *            to be drawn
	 * @param x
	 *            position (anchor-aligned)
	 * @param y
	 *            position (anchor-aligned)
	 * @param anchor
	 *            to use
	 */
	public static void drawStyledString(Graphics g, String text, int x, int y, int anchor) {
		// If vertical center bits are present.
		if ((anchor & Graphics.VCENTER) != 0) {
			// Get current font for graphics.
			Font font = g.getFont();

			// Shift middle anchor to the top.
			y -= font.getBaselinePosition() >> 1;

			// Remove vertical center bits and add vertical top bits.
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}

		// Draw text.
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Change the GameUtils reference and notify it that it is shown.
	 *
	 * @param menu
	 *            the instance of new menu, that will be used for input
	 *            handling and rendering
	 */
	public final void setScreen(GameUtils menu) {
		// Reset input.
		resetInput();

		// Notify menu.
		menu.onShow();

		// Input is reset and the new screen notified before it is assigned, so the loop thread
		// never handles input for, or paints, a screen that has not been notified.
		screen = menu;
	}

	/** Paints the canvas immediately and flushes it. */
	public final void repaintNow() {
		// paint draws nothing unless this flag is set.
		repaintRequested = true;
		
		// Resets the clip to the whole canvas so a clip left by the previous frame does not cut
		// off this one.
		graphics.setClip(0,0,screenWidth,screenHeight);
		paint(graphics);

		// Tell the display we have finished painting
		flushGraphics();
	}

	/** Renders all elements of the canvas. */
	public final void paint(Graphics g) {
		// If repaint requested and not already finished.
		if (repaintRequested) {
			// Reset repaint request flag.
			repaintRequested = false;

			// If screen is in music suspended mode.
			if (musicSuspended) {
				// Draw progress bar.
				GameUtils.drawPauseBar(g, getWidth(), getHeight());
				// While suspended, the current screen is not painted.
				return;
			}

			// If need to notify screen.
			if (screen != null) {
				screen.paint(g);
			}
		} else {
			// A paint the host asks for (flushGraphics repaints on some hosts) shows the
			// off-screen buffer, as GameCanvas itself does.
			super.paint(g);
		}
	}

	/**
	 * Maps key codes to the game's action bit flags.
	 */
	public final int getGameAction(int keyCode) {
		// Returns one bit per action so several keys can be held at once in heldKeys. Digits are
		// checked before the platform mapping, and anything unmapped gives 4096.
		try {
			// try to filter some 'special' keys
			switch (keyCode) {
			// Digits 2, 8, 4, 6 and 5 share bits 1, 2, 4, 8 and 16 with UP, DOWN, LEFT, RIGHT and
			// FIRE below.
			case '2':
				return 1;
			case '8':
				return 2;
			case '4':
				return 4;
			case '6':
				return 8;
			case '5':
				return 16;
			case '0':
				return 32;
			case '1':
				return 64;
			case '3':
				return 128;
			case '7':
				return 256;
			case '9':
				return 512;
			case -6:
				return 1024;
			case -7:
				return 2048;
			}
			// call parent to determine key action
			switch (super.getGameAction(keyCode)) {
			case Canvas.UP:
				return 1;
			case Canvas.DOWN:
				return 2;
			case Canvas.LEFT:
				return 4;
			case Canvas.RIGHT:
				return 8;
			case Canvas.FIRE:
				return 16;
			}
		} catch (Exception exc) {
			// A key code the platform rejects is treated as unmapped.
			return 4096;
		}
		return 4096;
	}

	/**
	 * Reverses the digit mapping of getGameAction: each flag becomes its digit's character code,
	 * for example 1 becomes 50 ('2'). Flags with no digit pass 0 to getKeyName.
	 */
	public final String keyLabel(int key) {
		int ret = 0;
		switch (key) {
		case 1: {
			ret = 50;
			break;
		}
		case 2: {
			ret = 56;
			break;
		}
		case 4: {
			ret = 52;
			break;
		}
		case 8: {
			ret = 54;
			break;
		}
		case 16: {
			ret = 53;
			break;
		}
		case 32: {
			ret = 48;
			break;
		}
		case 64: {
			ret = 49;
			break;
		}
		case 128: {
			ret = 51;
			break;
		}
		case 256: {
			ret = 55;
			break;
		}
		case 512: {
			ret = 57;
			break;
		}

		}
		return super.getKeyName(ret);
	}

	/** Save keys. Used in Input. */
	public final void keyPressed(int keyCode) {
		// If * was pressed.
		if (keyCode == '*') {
			// Toggle mute state.
			muted = !muted;

			// Leave the music suspended state.
			if (musicSuspended) {
				// Pressing * while suspended only ends the suspend and toggles mute; the key is
				// not passed to the screen.
				musicSuspended = false;
				return;
			}
		}

		// Save key as gameAction into keysPressed.
		pressKey(getGameAction(keyCode));

		// If need to notify screen.
		if (screen != null) {
			// Notify screen.
			screen.onEvent(keyCode);
		}
	}

	public final boolean hasHeldKeys() {
		if (heldKeys != 0) {
			return true;
		}
		return false;
	}

	/** Clears all input data (keysPressed, keysHolding). */
	public final void resetInput() {
		// Clear lastKey.
		lastKey = 0;

		// Clear heldKeys.
		heldKeys = 0;

		// Clear keysPressed.
		pressedKeys = 0;
	}

	/**
	 * Returns true if gameAction was pressed and accumulated as pressed.
	 * 
	 * @param gameAction
	 *            to test in keysPressed buffer
	 * @return true, if button was pressed
	 */
	public final boolean consumePressed(int gameAction) {
		// Load flag.
		boolean flag = (pressedKeys & gameAction) != 0;

		// Discard flag.
		pressedKeys = pressedKeys & (~gameAction);

		// Read-and-clear: a press is reported once, even if the key was released before it was
		// consumed. A mask of several flags clears all of them and returns true if any was set.
		return flag;
	}

	/**
	 * Returns true if gameAction is pressed (canvas key was down).
	 * 
	 * @param gameAction
	 *            to test in keysHolding buffer
	 * @return true, if button is pressed
	 */
	public final boolean isHeld(int gameAction) {
		// True if any bit of gameAction is held.
		if ((heldKeys & gameAction) != 0) {
			return true;
		}
		return false;
	}

	/** Save keys as keysReleased. Used in Input. */
	public final void keyReleased(int keyCode) {
		// Processed save.
		releaseKey(getGameAction(keyCode));
	}

	/**
	 * Adds game action to keys buffer.
	 * 
	 * @param gameAction
	 *            to add
	 */
	private void pressKey(int gameAction) {
		// Save key as lastKey.
		lastKey = gameAction;

		// heldKeys is cleared on release, while pressedKeys is cleared only by consumePressed or
		// resetInput.
		heldKeys |= gameAction;

		pressedKeys |= gameAction;
	}

	/**
	 * Removes game action from keys buffer.
	 * 
	 * @param gameAction
	 *            to remove
	 */
	public final void releaseKey(int gameAction) {
		// Clear lastKey if match.
		if (gameAction == lastKey) {
			lastKey = 0;
		}

		// pressedKeys is left alone, so a press released within one frame is still seen.
		heldKeys &= ~gameAction;

	}

	/**
	 * Create form to display error data form.
	 * 
	 * @param error
	 *            data to display
	 */
	private void showFatalError(String error) {
		// Exit game
		running = false;

		// Create form.
		Form form = new Form("Fatal error!");

		// Add error string.
		form.append(error);

		// Add command handler for exit.
		form.addCommand(new Command("Exit", Command.EXIT, 1));

		// Set command handler.
		form.setCommandListener(this);

		// Set form as current displayable.
		display.setCurrent(form);
	}

	/**
	 * Stops running thread.
	 */
	public final void stopRunning() {
		// Signal finishing.
		running = false;
	}

	/** Loads the bitmap font sprites. */
	public static void loadFontSets() throws Exception {
		// Load small characters.
		fontSets[0] = new Animation("schars");

		// Load large characters.
		fontSets[1] = new Animation("lchars");
	}

	/** Code that is run on a separate thread. */
	public final void run() {
		// Any exception ends the loop and shows the fatal error form; stopMusic still runs
		// afterwards.
		try {

			// If screen isn't already set.
			if (screen == null) {
				// Set game as screen.
				screen = new Game();
			}

			// Enable game loop.
			running = true;

			// Runs one frame about every 65 ms until stopRunning clears the flag.
			while (running) {
				// Frame start time.
				long time = System.currentTimeMillis();

				// If shown and music is not suspended.
				if (isShown() && musicSuspended == false) {
					// Load pending tracks.
					if (pendingTrack >= 0) {
						// Play pending track.
						playTrack(pendingTrack, pendingLoops);
						// If succesfully playing.
						if (currentPlayer != null
								&& currentPlayer.getState() == Player.STARTED) {
							// The pending track is cleared only once its player reports STARTED.
							// Otherwise playTrack is tried again on the next frame.
							pendingTrack = -1;
						}
					}

					// Update current screen.
					screen.updateFrame();

					// Force canvas refresh.
					repaintNow();
				} else if (shownPending) {
					// Disable shown pending flag.
					shownPending = false;
					// When hidden or suspended, the canvas is repainted only once after
					// showNotify. If suspended, that repaint shows the progress bar.
					repaintRequested = true;
					// Force canvas refresh.
					repaintNow();
				}

				// sleep time till next frame
				int sleepTime = 65
						- (int) (System.currentTimeMillis() - time);
				// Sleeps at least 10 ms even when a frame overruns, so other threads get time.
				if (sleepTime < 10) {
					sleepTime = 10;
				}

				if (sleepTime > 0) {
					try {
						Thread.sleep(sleepTime);
					} catch (Exception ex) {
					}
				}

			}

			// Clean up, then notify midlet to quit. destroyApp clears the instance.
			MainMidlet midlet = MainMidlet.instance;
			if (midlet != null) {
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			// Log error.
			e.printStackTrace();
			// Create form to display exception data.
			showFatalError(e.toString());
		}

		// Stops the current player after a normal exit or a fatal error.
		stopMusic();
	}

	/**
	 * Used to vibrate cell phone if possible.
	 * 
	 * @param length
	 *            in milliseconds
	 */
	public static void vibrate(int length) {
		// Try to vibrate the cell phone.
		try {
			// If vibration is enabled.
			if (optionEnabled[1]) {
				// Play vibration for time shown.
				display.vibrate(length);
			}
		} catch (Exception e) {
		}
	}

	/** Stops the current player. */
	public static void stopMusic() {
		try {
			// If player exists.
			if (currentPlayer != null) {
				// Stopping and rewinding keeps the player allocated; releaseTrack is what closes
				// it.
				currentPlayer.stop();

				// Instant stop.
				currentPlayer.setMediaTime(0);

			}
		} catch (Exception e) {
		}
	}

	/**
	 * Used to play current track.
	 * 
	 * @param track
	 *            to play
	 */
	public static void playTrack(int track, int loops) {
		// All failures are swallowed, so a track that cannot be opened simply does not play.
		try {
			// If music is disabled then exit.
			if (!optionEnabled[0]) {
				// With music off, the request is neither played nor queued.
				return;
			}

			// If player is playing and doesnt match track.
			if (currentPlayer != null && currentTrack != track) {
				// Stop player.
				currentPlayer.stop();
				// Close player.
				currentPlayer.close();
				// Discard player.
				currentPlayer = null;

				// Release player.
				players[currentTrack] = null;

				// No track is beeing played nor loaded.
				currentTrack = -1;
			}

			// If loops is 0 then loop continuously.
			if (loops == 0) {
				// JSR-135 takes -1 for endless looping and rejects 0. Queued requests keep the -1.
				loops = -1;
			}

			// If not suspended.
			if (!musicSuspended) {
				// If player doesnt exist.
				if (currentPlayer == null) {

					// Get audio stream for given id.
					final InputStream stream = GameUtils
							.openStream(trackNames[track] + ".mid");

					// Create jsr-135 player.
					players[track] = Manager.createPlayer(stream, "audio/midi");

					// Set current player.
					currentPlayer = players[track];

					// Realize and prefetch the player.
					currentPlayer.realize();
					// The player must be realized before it gives controls and prefetched before
					// start. The same track reuses its player and resumes from its media time.
					currentPlayer.prefetch();

					// Set volume if supported.
					try {
						// getControl returns null when volume control is not supported.
						final VolumeControl volume = ((VolumeControl) currentPlayer
								.getControl("VolumeControl"));
						if (volume != null) {
							// Level on the 0 to 100 scale.
							volume.setLevel(50);
						}
					} catch (Exception e) {
					}
				}

				// Set loops count.
				currentPlayer.setLoopCount(loops);

				// Play audio.
				currentPlayer.start();

				// Set as current track the specified one.
				currentTrack = track;

				// Set current loops count.
				currentLoops = loops;
			} else {
				// Add to pending if suspended.
				pendingTrack = track;
				// Played by the run loop once the suspend ends.
				pendingLoops = loops;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Used to stop specified track.
	 * 
	 * @param track
	 *            to stop
	 */
	public static void stopTrack(int track) {
		// Does nothing unless the track is the current one.
		try {
			// If is the current track stop it.
			if (currentPlayer == players[track]) {
				currentPlayer.stop();

				// Instant stop.
				currentPlayer.setMediaTime(0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Used to dump player memory.
	 * 
	 * @param track
	 *            to stop
	 */
	public static void releaseTrack(int track) {
		try {
			if (players[track] == null) {
				return;
			}

			// If is the current track forget it.
			if (currentPlayer == players[track]) {
				// Forgetting the current player makes playTrack create a new one next time.
				currentPlayer = null;
				currentTrack = -1;
			}

			// Close player.
			players[track].close();

			// Discard player.
			players[track] = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Command handler; any command exits the MIDlet.
	 * 
	 * @param c
	 *            to be processed
	 * @param d
	 *            form to take command from
	 */
	public final void commandAction(Command c, Displayable d) {
		// The only command is Exit on the fatal error form.
		MainMidlet.instance.notifyDestroyed();
	}

	static {
		smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		smallBoldBaseline = smallBoldFont.getBaselinePosition();
		smallBoldHeight = smallBoldFont.getHeight();
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		smallBaseline = smallFont.getBaselinePosition();
		// Line height is the baseline plus 6 pixels, for example 12 + 6 = 18.
		smallLineHeight = smallBaseline + 6;
		mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
		mediumBaseline = mediumBoldFont.getBaselinePosition();
		mediumLineHeight = mediumBaseline + 6;
		optionOrder = new int[] { 0, 1, 2 };
		optionEnabled = new boolean[] { true, true, true };
		// Font 0 draws '0' (48) to '9' (57), and font 1 draws '*' (42) to '9'.
		charRangeStart = new short[] { 48, 42 };
		charRangeEnd = new short[] { 57, 57 };
		// Each row needs charRangeEnd - charRangeStart + 1 entries: 10 for font 0 and 16 for font
		// 1.
		glyphIndexTable = new byte[][] { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 },
				{ 12, 10, -1, 11, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 } };
		// Filled by loadFontSets; drawing text before that fails.
		Fonts.fontSets = new Animation[2];
		Fonts.random = new Random();
		Fonts.selectKey = 1024;
		Fonts.backKey = 2048;
		languageNames = new String[] { "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH",
				"ITALIANO", "ESPA\u00d1OL", "PORTUGU\u00caS" };
		// Same order as languageNames.
		languageCodes = new String[] { "lang", "fr", "de", "it", "es", "pt" };
		// -1 means no pending track.
		Fonts.pendingTrack = -1;
		Fonts.musicSuspended = false;
		trackNames = new String[] { "intro", "theme", "earth", "lava", "tech",
				"earth_boss", "lava_boss", "tech_boss", "endgame", "gameover",
				"planetselect", "planetselected", "charselected",
				"levelcomplete" };
		// One entry per name in trackNames; 1 marks tracks resumed after a suspend.
		trackLoops = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1 };
		// One slot per track name. A slot is null until playTrack opens the track and again after
		// releaseTrack.
		players = new Player[Fonts.trackNames.length];
	}
}
