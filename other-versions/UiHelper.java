/*
 * Full-screen game canvas that owns the frame loop, keyboard state, music players and the glyph
 * text renderer, sharing much of it through static fields with the screens it drives. The
 * constructor reads application properties for soft-key order and language, then either picks a
 * language or shows a menu for one, creates the first screen and starts the loop thread. Each
 * frame, run calls update on currentScreen and then paints it synchronously through
 * requestRepaint. Key callbacks turn raw key codes into bit flags that screens read with isHeld
 * and consumePressed. hideNotify pauses the game and remembers a looping track, which run restarts
 * once the game is shown and unpaused.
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
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class UiHelper extends GameCanvas implements Runnable, CommandListener
{

	// -- Static UI resources --
	public static boolean soundOn = false;
	public static boolean initialized = false;
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final int boldFontBaseline = boldFont.getBaselinePosition();
	public static final int boldFontHeight = boldFont.getHeight();
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int smallFontBaseline = smallFont.getBaselinePosition();
	public static final int smallLineHeight = smallFontBaseline + 4;

	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final int mediumFontBaseline = mediumFont.getBaselinePosition();
	public static final int mediumLineHeight = mediumFontBaseline + 6;
	public static int[] menuIndices = {0, 1, 2};
	public static boolean[] menuEnabled = {true, true, true};


	// Lookup table for character ranges (start char, end char per set) and glyph index tables
	public static final short[] glyphMin = {48, 42}; // '0', '*'
	public static final short[] glyphMax = {57, 57}; // '9', '9'
	/**
	 * A -1 entry marks an in-range character with no glyph, which drawCustomText draws with the
	 * system font instead.
	 */
	public static final byte[][] glyphIndexTables = {
		{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, // set 0: digits 0-9
		{12, 10, -1, 11, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9} // set 1: '*', '+', '-' and digits 0-9
	};

	private static Display display;
	private boolean running = false;
	public GameBase currentScreen;
	public static int screenWidth; // cached canvas size
	public static int screenHeight;

	/**
	 * All three hold bit flags from getGameAction. heldKeys is set from press to release,
	 * pressedKeys stays set until consumePressed clears it, and lastKey is the latest press until
	 * that key is released.
	 */
	public int heldKeys = 0;
	public int pressedKeys;
	public int lastKey = 0;
	public static SpriteSheet[] charSets = new SpriteSheet[2];
	public static Random random = new Random();
	/**
	 * Flags a screen uses for the two soft keys. By default they are the -6 key's flag and the
	 * -7/-11 keys' flag, and they are exchanged when ms-skPos is 1.
	 */
	public static int keyMaskA = 1024;
	public static int keyMaskB = 2048;
	public boolean wasShown;
	public static String[] langText;
	public static String[] langFiles;
	public static String[] langLabels;
	public Menu langMenu;
	public boolean suspended;
	/**
	 * Set by switchTo when leaving this canvas, so the hideNotify that follows neither pauses the
	 * game nor stops the music.
	 */
	public boolean switchingScreen = false;
	/**
	 * Track the loop thread should start, -1 for none, with its loop count in pendingLoops.
	 */
	public static int pendingMusic = -1;
	public static int pendingLoops;
	/**
	 * While set, run skips updates and paint draws the splash. The '*' key clears it.
	 */
	public static boolean gamePaused = false;
	/**
	 * paint draws nothing unless this is set, so only requestRepaint produces a frame.
	 */
	public boolean repaintRequested = false;
	public boolean showOverlay;

	// MIDI music players
	public static final String[] musicNames = {
		"intro", "theme", "earth", "lava", "tech", "earth_boss", "lava_boss", "tech_boss", "endgame", "gameover", 
		"planetselect", "planetselected", "charselected", "levelcomplete"
	};
	/**
	 * Indexed like musicNames. Only tracks marked 1 are remembered by hideNotify for resuming.
	 */
	public static final byte[] musicLoopFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1};
	/**
	 * One player per track, created by loadMusic and kept until releaseMusic. currentPlayer is the
	 * one playing, with its index and loop count beside it.
	 */
	public static Player[] musicPlayers = new Player[musicNames.length];
	public static Player currentPlayer;
	public static int currentMusicIndex;
	public static int currentLoopCount;

	public UiHelper(MIDlet midlet)
	{
		super(false);
		setFullScreenMode(true);
		// Set first, so the fatal error form can be shown.
		display = Display.getDisplay(midlet);

		try
		{
			this.setFullScreenMode(true);
			GameBase.canvas = this;
			screenWidth = getWidth();
			screenHeight = getHeight();
			String skPosProp;
			int skPos = 0;
			// A missing property leaves skPos 0. A non-numeric one makes parseInt throw, which
			// ends in the fatal error form.
			if((skPosProp = AppHolder.midlet.getAppProperty("ms-skPos")) != null)
			{
				skPos = Integer.parseInt(skPosProp.trim());
			}
			if(skPos == 1)
			{
				keyMaskA = 2048;
				keyMaskB = 1024;
			}
			String multiLangProp;
			if((multiLangProp = midlet.getAppProperty("ms-multiLang")) != null)
			{
				String langStr;
				if((langStr = multiLangProp.trim()).equals("1"))
				{
					GameBase.loadLang("/multilang.dat");
					int langCount;
					// The language data holds three equal blocks (display names, file names
					// without .dat, and labels), so a third of its length is the language count.
					langText = new String[langCount = GameBase.langData.length / 3];
					langFiles = new String[langCount];
					langLabels = new String[langCount];

					for(int i = 0; i < langCount; ++i)
					{
						langText[i] = GameBase.langString(i);
						langFiles[i] = GameBase.langString(langCount + i);
						langLabels[i] = GameBase.langString((langCount * 2) + i);
					}

					byte savedLang = -1;
					try
					{
						// The first byte of the lang record is the saved choice. A missing record
						// leaves -1, which opens the language menu.
						savedLang = loadRecord("lang")[0];
					}
					catch(Exception e)
					{
					}
					if(savedLang >= 0 && savedLang < langFiles.length)
					{
						GameBase.loadLang("/" + langFiles[savedLang] + ".dat");
						Menu.langIndex = savedLang;
						if(savedLang == 0)
						{
							Menu.langSuffix = "";
						}
						if(savedLang > 0)
						{
							Menu.langSuffix = langFiles[savedLang];
						}
					}
					else
					{
						// With no valid saved choice the menu is shown first. setScreen makes
						// currentScreen non-null, so the step below skips creating GameManager and
						// frees the language data.
						GameBase.resetLang();
						Menu.layoutFor(screenWidth, screenHeight);
						this.langMenu = new Menu();
						this.langMenu.init(null, langText, this.langMenu);
						this.setScreen(this.langMenu);
					}

					Menu.langChosen = true;
				}
				else
				{
					GameBase.loadLang("/" + langStr);
					// The suffix is the property value before .dat, so en.dat gives en. A value
					// without .dat makes substring throw, which leads to the fatal error form.
					Menu.langSuffix = langStr.substring(0, langStr.indexOf(".dat"));
				}
			}
			else
			{
				GameBase.loadLang("/lang.dat");
			}

			// Create screen only when language is already loaded (not from language menu)
			if(this.currentScreen == null)
			{
				this.currentScreen = new GameManager();
			}
			else
			{
				GameBase.langData = null; // free lang data used by menu
			}

			// The loop thread starts only after the canvas is current, and only if nothing above
			// threw.
			display.setCurrent(this);
			new Thread(this).start();
		}
		catch(Exception e)
		{
			this.showFatalError(e.toString());
		}
	}

	// === Random numbers ===
	public static int randomBelow(int max)
	{
		// A bound of 0 returns 0 instead of reaching the modulo by zero in randomRange.
		if(max == 0)
		{
			return 0;
		}
		else
		{
			return randomRange(0, max);
		}
	}

	private static int randomRange(int min, int max)
	{
		// The result lies in min to max - 1, so randomRange(0, 6) gives 0 to 5.
		return min + Math.abs(random.nextInt()) % (max - min);
	}

	public static int nextRandom()
	{
		return random.nextInt();
	}

	// === Persistence ===
	public static void saveRecord(String recordName, byte[] data) throws Exception
	{
		// Each store holds one record: the first save adds it as record 1 and later saves
		// overwrite record 1. The store is closed even when writing throws.
		RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
		try
		{
			if(recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(data, 0, data.length);
			}
			else
			{
				recordStore.setRecord(1, data, 0, data.length);
			}
		}
		finally
		{
			recordStore.closeRecordStore();
		}
	}

	public static byte[] loadRecord(String recordName) throws Exception
	{
		RecordStore recordStore;
		// Opened without create, so a store that was never saved throws here. The constructor
		// catches that for the lang record.
		recordStore = RecordStore.openRecordStore(recordName, false);
		byte[] data;
		try
		{
			data = recordStore.getRecord(1);
		}
		finally
		{
			recordStore.closeRecordStore();
		}
		return data;
	}

	// === Text rendering ===
	public static int textWidth(byte fontSet, String text)
	{
		// Glyphs overlap by one pixel, matching drawCustomText's advance of charWidth - 1. With
		// charWidth 8, "123" is 24 - 2 = 22 pixels wide.
		return charSets[fontSet].charWidth * text.length() - (text.length() - 1);
	}

	public static int charSetLineHeight(byte fontSet)
	{
		return charSets[fontSet].lineHeight;
	}

	public final void showNotify()
	{
		// Records that the canvas was visible, so run can repaint once after it stops being shown,
		// and drops key state gathered before.
		this.wasShown = true;
		this.switchingScreen = false;
		this.resetInput();
		if(this.currentScreen != null)
		{
			this.currentScreen.onEnter();
		}

	}

	public final void hideNotify()
	{
		if(!this.suspended)
		{
			this.resetInput();
			if(this.currentScreen != null)
			{
				// Pauses only when the hide was not caused by switchTo, the game is not already
				// paused and language data is present.
				if(!this.switchingScreen && !gamePaused && GameBase.langData != null)
				{
					gamePaused = true;
					// A started player on a looping track is queued with its loop count, so run
					// restarts it after unpausing. One-shot tracks are dropped.
					if(currentPlayer != null && currentPlayer.getState() == 400 && musicLoopFlags[currentMusicIndex] == 1)
					{
						pendingMusic = currentMusicIndex;
						pendingLoops = currentLoopCount;
					}

					stopMusic();
				}

				this.switchingScreen = false;
			}
		}
	}

	public final void switchTo(Displayable screen)
	{
		if(screen != null)
		{
			Displayable current;
			// Re-setting the current Displayable is skipped, and switchingScreen is set only when
			// leaving this canvas.
			if((current = display.getCurrent()) != screen)
			{
				if(current == this)
				{
					this.switchingScreen = true;
				}

				display.setCurrent(screen);
			}
		}
	}

	public static void drawAligned(Graphics g, String text, int x, int y, int fontSet, int anchor)
	{
		// Horizontal alignment
		if((anchor & 8) != 0)
		{ // right
			x -= textWidth((byte) fontSet, text);
		}
		else if((anchor & 1) != 0)
		{ // center
			x -= textWidth((byte) fontSet, text) / 2;
		}
		// Vertical alignment
		if((anchor & 32) != 0)
		{ // bottom
			y -= charSetLineHeight((byte) fontSet);
		}
		else if((anchor & 2) != 0)
		{ // vcenter
			y -= charSetLineHeight((byte) fontSet) / 2;
		}
		drawCustomText(g, text, x, y, fontSet);
	}

	private static void drawCustomText(Graphics g, String text, int x, int y, int fontSet)
	{
		int len = text.length();
		// Draw character by character, using sprite glyphs for known chars, system font for the rest
		for(int i = 0; i < len; ++i)
		{
			char c;
			// Skip characters outside the range
			if((c = text.charAt(i)) < (char) glyphMin[fontSet] || c > (char) glyphMax[fontSet])
			{
				continue;
			}

			byte glyphIdx;
			if((glyphIdx = glyphIndexTables[fontSet][c - glyphMin[fontSet]]) == -1)
			{
				// With no glyph, the character is drawn in the current system font and x advances
				// by that font's width for it.
				byte[] charBuf = new byte[] {(byte) c};
				String charStr = new String(charBuf);
				g.drawString(charStr, x, y, Graphics.TOP | Graphics.LEFT);
				x += g.getFont().stringWidth(charStr);
			}
			else
			{
				// The sheet draws one frame at a time, so the glyph is selected before each draw.
				charSets[fontSet].setFrame(glyphIdx);
				charSets[fontSet].drawGlyph(g, x, y);
				x += charSets[fontSet].charWidth - 1;
			}
		}
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor)
	{
		y -= 2; // small upward offset
		if((anchor & 2) != 0)
		{ // vertical center → fix to top
			// drawString does not accept the vertical-center anchor for text, so the point is
			// moved up by half the baseline and the anchor becomes top: -3 clears bit 2 and 16
			// sets top.
			y -= g.getFont().getBaselinePosition() >> 1;
			anchor &= -3; // remove vcenter
			anchor |= 16; // add top
		}
		g.drawString(text, x, y, anchor);
	}

	public final void setScreen(GameBase screen)
	{
		// Key state is cleared and onEnter runs before the screen becomes current, so nothing
		// pressed on the previous screen reaches it.
		this.resetInput();
		screen.onEnter();
		this.currentScreen = screen;
	}

	public final void requestRepaint()
	{
		this.repaintRequested = true;
		// serviceRepaints blocks until paint has run, so each frame is drawn before run measures
		// its time and sleeps.
		this.repaint();
		this.serviceRepaints();
	}

	public final void paint(Graphics g)
	{
		if(this.repaintRequested)
		{
			this.repaintRequested = false;
			if(gamePaused)
			{
				GameBase.drawSplash(g, getWidth(), getHeight());
			}
			else if(this.currentScreen != null)
			{
				this.currentScreen.render(g);
			}
		}
	}

	public final int getGameAction(int keyCode)
	{
		try
		{
			// Returns the game's own bit flags, not MIDP game actions. Digits 0 to 9 map to 32,
			// 64, 1, 128, 4, 16, 8, 256, 2 and 512, so 2, 4, 6, 8 and 5 give the same flags as up,
			// left, right, down and fire.
			switch(keyCode)
			{
				case -11:
				case -7:
					return 2048;
				case -6:
					return 1024;
				case 48:
					return 32;
				case 49:
					return 64;
				case 50:
					return 1;
				case 51:
					return 128;
				case 52:
					return 4;
				case 53:
					return 16;
				case 54:
					return 8;
				case 55:
					return 256;
				case 56:
					return 2;
				case 57:
					return 512;
				default:
					// Other codes fall back to the platform's UP, LEFT, RIGHT, DOWN and FIRE game
					// actions. Anything else, or a code that makes the platform throw, gives 4096.
					switch(super.getGameAction(keyCode))
					{
						case 1:
							return 1;
						case 2:
							return 4;
						case 5:
							return 8;
						case 6:
							return 2;
						case 8:
							return 16;
						default:
							return 4096;
					}
			}
		}
		catch(Exception e)
		{
			return 4096;
		}
	}

	/**
	 * Takes a flag from getGameAction and names the numeric key it comes from. Soft key and
	 * unknown flags have no numeric key and give an empty name.
	 */
	public final String keyLabel(int keyCode)
	{
		int mapped;
		// Inverts the digit table of getGameAction, so flag 16 is named after key 5.
		switch(keyCode)
		{
			case 1:
				mapped = 50; // up → numpad 2
				break;
			case 2:
				mapped = 56; // down → numpad 8
				break;
			case 4:
				mapped = 52; // left → numpad 4
				break;
			case 8:
				mapped = 54; // right → numpad 6
				break;
			case 16:
				mapped = 53; // fire → numpad 5
				break;
			case 32:
				mapped = 48; // numpad 0
				break;
			case 64:
				mapped = 49; // numpad 1
				break;
			case 128:
				mapped = 51; // numpad 3
				break;
			case 256:
				mapped = 55; // numpad 7
				break;
			case 512:
				mapped = 57; // numpad 9
				break;
			default:
				return ""; // no key
		}
		return super.getKeyName(mapped);
	}

	public final void keyPressed(int keyCode)
	{
		// Code 42 is the star key. While paused, a star press only unpauses and is not passed on.
		if(keyCode == 42)
		{
			this.showOverlay = !this.showOverlay;
			if(gamePaused)
			{
				gamePaused = false;
				return;
			}
		}
		this.pressKey(this.getGameAction(keyCode));
		if(this.currentScreen != null)
		{
			this.currentScreen.onKey(keyCode);
		}
	}

	public final boolean hasHeldKeys()
	{
		return this.heldKeys != 0;
	}

	public final void resetInput()
	{
		this.lastKey = 0;
		this.heldKeys = 0;
		this.pressedKeys = 0;
	}

	public final boolean consumePressed(int keyFlag)
	{
		boolean wasPressed = (this.pressedKeys & keyFlag) != 0;
		// Clears only the given bits, so each press is reported once per flag, while isHeld still
		// sees the key until it is released.
		this.pressedKeys &= ~keyFlag;
		return wasPressed;
	}

	public final boolean isHeld(int keyFlag)
	{
		return (this.heldKeys & keyFlag) != 0;
	}

	public final void keyReleased(int keyCode)
	{
		this.releaseKey(this.getGameAction(keyCode));
	}

	private void pressKey(int keyFlag)
	{
		this.lastKey = keyFlag;
		System.currentTimeMillis();
		this.heldKeys |= keyFlag;
		this.pressedKeys |= keyFlag;
	}

	public final void releaseKey(int keyFlag)
	{
		// lastKey is cleared only if it was this key. pressedKeys keeps its bit, so a press and
		// release within one frame still reach consumePressed.
		if(keyFlag == this.lastKey)
		{
			this.lastKey = 0;
		}

		this.heldKeys &= ~keyFlag;
	}

	private void showFatalError(String errorMsg)
	{
		// Clearing running ends run's loop at its next check. The form's Exit command reaches
		// commandAction.
		this.running = false;
		Form errorForm;
		(errorForm = new Form("Fatal error!")).append(errorMsg);
		errorForm.addCommand(new Command("Exit", 7, 1));
		errorForm.setCommandListener(this);
		display.setCurrent(errorForm);
	}

	public final void stopLoop()
	{
		this.running = false;
	}

	public static void loadCharSets() throws Exception
	{
		// Must run before drawAligned or textWidth, which index charSets by font set 0 or 1.
		charSets[0] = new SpriteSheet("schars"); // small character set
		charSets[1] = new SpriteSheet("lchars"); // large character set
	}

	// === Main loop ===
	public final void run()
	{
		try
		{
			this.running = true;

			while(this.running)
			{
				long frameStart = System.currentTimeMillis();
				if(this.isShown() && !gamePaused)
				{
					// A queued track is retried every frame until its player reports the started
					// state.
					if(pendingMusic >= 0)
					{
						playMusic(pendingMusic, pendingLoops);
						if(currentPlayer != null && currentPlayer.getState() == 400)
						{
							pendingMusic = -1;
						}
					}

					this.currentScreen.update();
					this.requestRepaint();
				}
				else if(this.wasShown)
				{
					this.wasShown = false;
					this.repaintRequested = true;
					this.requestRepaint();
				}

				// Frames aim at 65 ms. A frame taking 20 ms leaves a 45 ms sleep, while one taking
				// 70 ms gives -5, which is raised to the 10 ms minimum.
				int freeByDefaultpause = 65 - (int)(System.currentTimeMillis() - frameStart);
				if(freeByDefaultpause < 10)
				{
					freeByDefaultpause = 10;
				}

				if(freeByDefaultpause > 0)
				{
					try
					{
						Thread.sleep((long) freeByDefaultpause);
					}
					catch(Exception ex)
					{
					}
				}
			}

			// Reached once running is cleared; the MIDlet is then destroyed.
			if(AppHolder.midlet != null)
			{
				AppHolder.midlet.destroyApp(true);
				AppHolder.midlet.notifyDestroyed();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			this.showFatalError(e.toString());
		}

		// Runs after a normal end or an exception, stopping playback and closing every loaded
		// player.
		stopMusic();

		for(int i = 0; i < musicNames.length; ++i)
		{
			releaseMusic(i);
		}

	}

	public static void vibrate(int duration)
	{
		try
		{
			// Vibrates only when GameManager option 1 is on. Any exception is ignored.
			if(GameManager.isEnabled(1)) // vibration enabled
			{
				display.vibrate(duration);
			}
		}
		catch(Exception e)
		{
		}
	}

	// === Music player management ===
	public static void loadMusic(int trackIndex)
	{
		try
		{
			// An existing player is reused. Realizing and prefetching here shortens the later
			// start. A failure before createPlayer returns leaves the slot null, and playMusic
			// then does nothing.
			if(musicPlayers[trackIndex] != null)
			{
				return;
			}

			InputStream stream = GameBase.openStream(musicNames[trackIndex] + ".mid");
			musicPlayers[trackIndex] = Manager.createPlayer(stream, "audio/midi");
			musicPlayers[trackIndex].realize();
			musicPlayers[trackIndex].prefetch();
			GameBase.trimMemory();

			try
			{
				VolumeControl volCtrl;
				// A player without a volume control keeps its default level.
				if((volCtrl = (VolumeControl) musicPlayers[trackIndex].getControl("VolumeControl")) != null)
				{
					volCtrl.setLevel(100);
				}
			}
			catch(Exception e)
			{
			}
		}
		catch(Exception e)
		{
		}
	}

	public static void stopMusic()
	{
		try
		{
			if(currentPlayer != null)
			{
				currentPlayer.stop();
				currentPlayer = null;
				// -1 marks that no track is playing.
				currentMusicIndex = -1;
			}
		}
		catch(Exception e)
		{
		}
	}

	// A loop count of 0 plays the track endlessly
	public static void playMusic(int trackIndex, int loopCount)
	{
		try
		{
			// Does nothing for a track never loaded, or when GameManager option 0 is off.
			// Otherwise any playing track is stopped first.
			if(musicPlayers[trackIndex] == null)
			{
				return;
			}

			if(!GameManager.isEnabled(0)) // music disabled
			{
				return;
			}

			if(currentPlayer != null)
			{
				currentPlayer.stop();
				currentPlayer = null;
			}

			if(loopCount == 0)
			{
				loopCount = -1; // loop indefinitely
			}

			// While paused the track is only queued, and run starts it after unpausing.
			if(!gamePaused)
			{
				currentPlayer = musicPlayers[trackIndex];
				currentPlayer.setLoopCount(loopCount);
				currentPlayer.start();
				currentMusicIndex = trackIndex;
				currentLoopCount = loopCount;
			}
			else
			{
				pendingMusic = trackIndex;
				pendingLoops = loopCount;
			}
		}
		catch(Exception e)
		{
		}
	}

	public static void stopMusicTrack(int trackIndex)
	{
		try
		{
			// Stops only when this track is the one playing.
			if(currentPlayer == musicPlayers[trackIndex])
			{
				currentPlayer.stop();
				currentPlayer = null;
				currentMusicIndex = -1;
			}
		}
		catch(Exception e)
		{
		}
	}

	public static void releaseMusic(int trackIndex)
	{
		try
		{
			if(musicPlayers[trackIndex] != null)
			{
				// currentPlayer is cleared before closing, so stopMusic later finds no player to
				// stop.
				if(currentPlayer == musicPlayers[trackIndex])
				{
					currentPlayer = null;
					currentMusicIndex = -1;
				}

				musicPlayers[trackIndex].stop();
				musicPlayers[trackIndex].close();
				musicPlayers[trackIndex] = null;
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Handles the fatal error form's Exit command. Any command ends the MIDlet without calling
	 * destroyApp.
	 */
	public final void commandAction(Command cmd, Displayable screen)
	{
		((MIDlet) AppHolder.midlet).notifyDestroyed();
	}


}
