/*
 * Drives two selection screens through one MenuController, which calls onSelect with action 0 to
 * confirm, 1 to go back and 2 or 3 to move the highlight. Mode 0 picks one of three players: it
 * loads each player's map templates, shadows, portraits and names, and shows a live Battle for the
 * highlighted one. After a confirm it flies that Battle off the top before handing it to the Game.
 * Mode 1 picks a stage from planets orbiting three systems, and confirming an unlocked stage
 * builds a mode 0 SelectScreen. updateFrame and paint advance and draw the state of the current
 * mode.
 */
import javax.microedition.lcdui.Graphics;

public final class SelectScreen extends GameUtils {
   public Game gameManager;
   /**
    * 0 selects a player and 1 selects a stage; every method branches on it, and other values do
    * nothing.
    */
   public byte mode;
   public MenuController menu;
   public Sprite[][] shipTemplates;
   public Battle player;
   public SpriteImage[] shadows;
   /**
    * 0 while browsing and 1 after a confirm while the player flies off; onSelect ignores input in
    * phase 1.
    */
   public byte phase;
   public int selectedIndex;
   public int scrollOffset;
   public String[] descriptionLines;
   public SpriteImage[] portraits;
   public int leftPanelWidth;
   public int rightPanelWidth;
   public SpriteImage satelliteShadow;
   /**
    * Counts up to 20 after each new selection and is passed to Game.drawPanel.
    */
   public int enterTimer;
   /**
    * Set to 7 on confirm and counted down per frame in phase 1. paint fills white on even values,
    * so the frames at 6, 4 and 2 flash.
    */
   public int flashTimer;
   /**
    * Counts frames once the player is four heights above the top edge; at 9 the player is handed
    * to the Game.
    */
   public int progress;
   public SpriteImage[] playerNames;
   public SpriteImage[] systemBackgrounds;
   public Animation cursorSprite;
   public SpriteImage[][] planetSprites;
   public int[] planetAngles;
   public int rotateTimer;
   /**
    * The menu index in mode 1: the system is selectedSlot / 3 and the planet selectedSlot % 3, so
    * 4 means system 1, planet 1. It is compared directly with Game.unlockedCount for locking.
    */
   public int selectedSlot;
   public int cursorX;
   public int cursorY;
   public boolean cursorBlink;
   /**
    * The number of title characters shown; it grows by two per frame and restarts at zero when the
    * system changes.
    */
   public int visibleChars;
   /**
    * For each system, the width and height of each orbit ellipse for a 176x208 layout, scaled in
    * mode 1. A {0, 0} entry puts that planet at the system centre with no orbit, and the row
    * lengths fix how many planet sprites each system takes.
    */
   public short[][][] orbitSizes = new short[][][]{{{97, 44}, {118, 64}, {162, 90}, {0, 0}}, {{97, 38}, {135, 66}, {172, 95}, {0, 0}}, {{118, 64}, {172, 100}, {0, 0}}};
   public static final int[] planetColors = new int[]{39091, 15885602, 9578383};
   public static final int[] planetBackgroundColors = new int[]{277572, 6491905, 2949672};
   /**
    * The centre of each system in the same layout, scaled together with orbitSizes.
    */
   public short[][] planetCenters = new short[][]{{88, 85}, {88, 85}, {88, 85}};
   public SpriteImage lockedImage;

   /**
    * Shows a loading screen, loads the assets for the mode, sets up the menu, and finally puts the
    * menu on the canvas.
    */
   public SelectScreen(Game manager, byte mode, GameUtils previous) throws Exception {
      this.gameManager = manager;
      this.mode = mode;
      canvas.setScreen(GameUtils.createLoadingScreen(null));
      this.menu = new MenuController();
      int index;
      if (this.mode == 0) {
         this.shipTemplates = new Sprite[3][];

         for(index = 0; index < 3; ++index) {
            manager.loadMap("player" + index + ".map", -1);
            // Each entry holds whatever manager.spriteTemplates refers to after that load.
            this.shipTemplates[index] = manager.spriteTemplates;
         }

         this.shadows = new SpriteImage[3];

         for(index = 0; index < 3; ++index) {
            this.shadows[index] = new SpriteImage("shadow" + index);
         }

         this.satelliteShadow = new SpriteImage("shadow_satellite");
         this.portraits = new SpriteImage[3];
         this.playerNames = new SpriteImage[3];

         for(index = 0; index < 3; ++index) {
            try {
               // A missing portrait leaves a null slot, which later switches the layout to a
               // text-only left panel.
               this.portraits[index] = new SpriteImage("portrait" + index);
            } catch (Exception e) {
            }

            this.playerNames[index] = new SpriteImage("player_name" + index);
         }

         Animation panelSheet = new Animation("char_panel");
         SpriteImage[] panelFrames = panelSheet.frames[0];
         // Needs shipTemplates and portraits already filled in.
         this.setPlayerPosition(0);
         this.menu.setup(null, panelFrames, this);

         Fonts.playTrack(10, -1);
      } else if (this.mode == 1) {
         manager.clear();

         // layout values are given for a 176x208 screen
         for(index = 0; index < this.orbitSizes.length; ++index) {
            for(int orbit = 0; orbit < this.orbitSizes[index].length; ++orbit) {
               // For example, on a 240-pixel-wide screen 97 * 240 / 176 gives 132, with integer
               // division dropping the fraction.
               this.orbitSizes[index][orbit][0] = (short)(this.orbitSizes[index][orbit][0] * Fonts.screenWidth / 176);
               this.orbitSizes[index][orbit][1] = (short)(this.orbitSizes[index][orbit][1] * Fonts.screenHeight / 208);
            }

            this.planetCenters[index][0] = (short)(this.planetCenters[index][0] * Fonts.screenWidth / 176);
            this.planetCenters[index][1] = (short)(this.planetCenters[index][1] * Fonts.screenHeight / 176);
         }

         this.lockedImage = new SpriteImage("locked");
         this.systemBackgrounds = new SpriteImage[3];

         for(index = 0; index < 3; ++index) {
            try {
               this.systemBackgrounds[index] = new SpriteImage("systembg" + index);
            } catch (Exception e) {
            }
         }

         this.cursorSprite = new Animation("planet_cursor");
         this.planetAngles = new int[3];
         this.planetSprites = new SpriteImage[3][];
         Animation planetSheet = new Animation("planets");
         SpriteImage[] planetFrames = planetSheet.frames[0];
         // frame keeps running across systems, so the planets take consecutive frames of the
         // sheet: 4, 4 and 3 for the row lengths above, eleven in all.
         int frame = 0;

         for(int system = 0; system < 3; ++system) {
            this.planetSprites[system] = new SpriteImage[this.orbitSizes[system].length];

            for(int planet = 0; planet < this.orbitSizes[system].length; ++frame) {
               this.planetSprites[system][planet] = planetFrames[frame];
               ++planet;
            }
         }

         String[] stageNames = Game.stageNames();
         this.initAngles();
         this.menu.setup(stageNames, null, this);
         SpriteImage[] icons = new SpriteImage[stageNames.length];

         for(int stage = 0; stage < stageNames.length; ++stage) {
            // Only stages above Game.unlockedCount get the locked icon; the other entries stay
            // null.
            if (stage > Game.unlockedCount) {
               icons[stage] = this.lockedImage;
            }
         }

         this.menu.icons = icons;
         Fonts.playTrack(10, -1);
      }

      if (previous != null) {
         this.menu.attach(previous);
      }

      this.menu.owner = this;
      GameUtils.clearCurrent();
      canvas.setScreen(this.menu);
   }

   /**
    * Gives the three planets angles 120 degrees apart from a random start, so 300 yields 300, 60
    * and 180.
    */
   private void initAngles() {
      int angle = Fonts.randomBelow(360);

      for(int planet = 0; planet < 3; ++planet) {
         this.planetAngles[planet] = angle;
         angle += 120;
         angle %= 360;
      }

   }

   /**
    * Returns mode 0 to browsing: phase 0, a restarted scroll and entry timer, a fresh player for
    * selectedIndex, and actions 0 and 1 re-enabled after a confirm disabled them.
    */
   public final void reset() {
      this.phase = 0;
      this.scrollOffset = 0;
      this.enterTimer = 0;
      this.setPlayerPosition(this.selectedIndex);
      this.menu.setEnabled((byte)0, true);
      this.menu.setEnabled((byte)1, true);
      Fonts.playTrack(10, -1);
   }

   public final void updateFrame() throws Exception {
      if (this.mode == 0) {
         if (this.enterTimer < 20) {
            ++this.enterTimer;
         }

         if (this.phase == 0) {
            this.scrollOffset += 2;
         } else if (this.phase == 1) {
            this.scrollOffset += 0xa;
            if (this.flashTimer > 0) {
               --this.flashTimer;
            }

            // The hand-over passes the player Battle and the chosen index to the Game and returns
            // before tick runs.
            if (this.progress >= 9) {
               this.gameManager.player = this.player;
               this.gameManager.selectedStage = this.selectedIndex;
               this.gameManager.enter(this.menu, this);
               return;
            }

            // Counted only once the player's y is at most minus four of its heights, so the player
            // is well off the top before the nine frames start.
            if (this.player.animation.y + this.player.animation.height * 4 <= 0) {
               ++this.progress;
            }
         }

         this.gameManager.tick();
      } else if (this.mode == 1) {
         // rotateTimer is reset to 0 and then decremented to -1 the next frame, so the angles
         // advance one degree every frame.
         if (--this.rotateTimer <= 0) {
            for(int planet = 0; planet < this.planetAngles.length; ++planet) {
               this.planetAngles[planet] = (this.planetAngles[planet] + 1) % 360;
            }

            this.rotateTimer = 0;
         }

         int system = this.selectedSlot / 3;
         int slot = this.selectedSlot % 3;
         int[] target;
         // move the cursor halfway towards the selected planet, at least one pixel
         if ((target = this.getPlanetPosition(system, slot))[0] != this.cursorX) {
            int step;
            if ((step = (target[0] - this.cursorX) / 2) == 0) {
               // When halving rounds to zero, the step becomes the sign of the gap, so moving from
               // 10 to 17 the cursor goes 13, 15, 16, 17.
               step = (target[0] - this.cursorX) / Math.abs(target[0] - this.cursorX);
            }

            this.cursorX += step;
         }

         if (target[1] != this.cursorY) {
            int step;
            if ((step = (target[1] - this.cursorY) / 2) == 0) {
               step = (target[1] - this.cursorY) / Math.abs(target[1] - this.cursorY);
            }

            this.cursorY += step;
         }

         String title;
         // The title for a system is string 39 + system; visibleChars is clamped to its length so
         // the substring in paint stays inside it.
         if (this.visibleChars < (title = getString(39 + system)).length()) {
            this.visibleChars += 2;
            if (this.visibleChars > title.length()) {
               this.visibleChars = title.length();
            }
         }

         // Toggles every frame, so the square after the title shows on alternate frames.
         this.cursorBlink = !this.cursorBlink;
      }
   }

   public final void paint(Graphics g) {
      if (this.mode == 0) {
         // During a flash the whole frame is white and nothing else is drawn.
         if (this.flashTimer > 0 && this.flashTimer % 2 == 0) {
            g.setColor(16777215);
            g.fillRect(0, 0, Fonts.screenWidth, Fonts.screenHeight);
            return;
         }

         g.setColor(29834);
         g.fillRect(0, 0, Fonts.screenWidth, Fonts.screenHeight);
         int textTop;
         // With a portrait, it is anchored at the left panel's bottom-right and the name sits near
         // the top. Without one, the name alone is placed half a menu panel down.
         if (this.portraits[this.selectedIndex] != null) {
            this.portraits[this.selectedIndex].drawAnchored(g, this.leftPanelWidth, Fonts.screenHeight, 40);
            this.playerNames[this.selectedIndex].draw(g, 1, this.playerNames[this.selectedIndex].height / 2);
            textTop = this.playerNames[this.selectedIndex].height + this.playerNames[this.selectedIndex].height / 2;
         } else {
            textTop = MenuController.panelHeight / 2;
            this.playerNames[this.selectedIndex].drawAnchored(g, 1, textTop - 1, 36);
         }

         textTop += 1;
         g.setColor(0);
         g.setFont(Fonts.smallFont);
         // A black strip sized to the wrapped description sits behind the white text.
         g.fillRect(0, textTop, this.leftPanelWidth, Fonts.smallLineHeight * this.descriptionLines.length);
         g.setColor(16777215);
         int lineY = textTop + Fonts.smallLineHeight / 2;

         for(int line = 0; line < this.descriptionLines.length; ++line) {
            Fonts.drawStyledString(g, this.descriptionLines[line], 1, lineY, 6);
            lineY += Fonts.smallLineHeight;
         }

         Game.drawPanel(g, this.rightPanelWidth, this.leftPanelWidth, Fonts.screenHeight, 0, this.enterTimer, this.scrollOffset, 1, 1);
         // The clip keeps the shadows and the HUD from gameManager inside the right panel; the
         // full clip is restored afterwards.
         g.setClip(this.leftPanelWidth, 0, this.rightPanelWidth, Fonts.screenHeight);
         this.shadows[this.selectedIndex].draw(g, this.player.animation.x, this.player.animation.y + this.player.animation.height / 2);
         if (this.player.turrets != null) {
            for(int companion = 0; companion < this.player.turrets.length; ++companion) {
               // Each turret gets a satellite shadow centred under the bottom edge of its sprite.
               this.satelliteShadow.drawAnchored(g, this.player.turrets[companion].animation.x + this.player.turrets[companion].animation.width / 2, this.player.turrets[companion].animation.y + this.player.turrets[companion].animation.height, 17);
            }
         }

         this.gameManager.drawHud(g);
         g.setClip(0, 0, Fonts.screenWidth, Fonts.screenHeight);
      } else if (this.mode == 1) {
         int system = this.selectedSlot / 3;
         // A missing background image falls back to the system's flat colour.
         if (this.systemBackgrounds[system] == null) {
            g.setColor(planetBackgroundColors[system]);
            g.fillRect(0, 0, Fonts.screenWidth, Fonts.screenHeight);
         } else {
            this.systemBackgrounds[system].draw(g, 0, 0);
         }

         short centerX = this.planetCenters[system][0];
         short centerY = this.planetCenters[system][1];
         short[][] orbits;
         int orbitCount;
         int[][] positions = new int[orbitCount = (orbits = this.orbitSizes[system]).length][];

         int planet;
         for(planet = 0; planet < orbitCount; ++planet) {
            g.setColor(planetColors[system]);
            short orbitWidth = orbits[planet][0];
            short orbitHeight = orbits[planet][1];
            // Zero-sized orbits draw no arc, because their planet sits at the centre.
            if (orbitWidth > 0 && orbitHeight > 0) {
               g.drawArc(centerX - orbitWidth / 2, centerY - orbitHeight / 2, orbitWidth, orbitHeight, 0, 360);
            }

            positions[planet] = this.getPlanetPosition(system, planet);
         }

         int count;
         int[] order = new int[count = positions.length];

         int index;
         int place;
         // sort planets by y so that lower ones are drawn on top
         for(index = 0; index < count; ++index) {
            // Insertion sort into order by y, where >= keeps equal y values in index order. For y
            // values 50, 30 and 40, order becomes 1, 2, 0, so the planet at 50 is drawn last.
            for(place = 0; place < index && positions[index][1] >= positions[order[place]][1]; ++place) {
            }

            if (place == index) {
               order[place] = index;
            } else {
               // Shifts order[place..index-1] one slot right in a new array before inserting
               // index.
               int[] shifted = new int[order.length];
               System.arraycopy(order, 0, shifted, 0, place);
               System.arraycopy(order, place, shifted, place + 1, index - place);
               shifted[place] = index;
               order = shifted;
            }
         }

         for(index = 0; index < count; ++index) {
            int drawn = order[index];
            this.planetSprites[system][drawn].drawAnchored(g, positions[drawn][0], positions[drawn][1], 3);
         }

         int slot = this.selectedSlot % 3;
         // Locked stages show the lock image at the cursor instead of the corner brackets.
         if (this.selectedSlot > Game.unlockedCount) {
            this.lockedImage.drawAnchored(g, this.cursorX, this.cursorY, 3);
         } else {
            int planetWidth = this.planetSprites[system][slot].width;
            int planetHeight = this.planetSprites[system][slot].height;

            for(int pass = 0; pass < 4; ++pass) {
               // The four corner frames sit just outside the selected planet's bounds, each
               // anchored to its own corner.
               int left = this.cursorX - planetWidth / 2 - this.cursorSprite.width / 2;
               int top = this.cursorY - planetHeight / 2 - this.cursorSprite.height / 2;
               int right = left + planetWidth + this.cursorSprite.width;
               int bottom = top + planetHeight + this.cursorSprite.height;
               this.cursorSprite.drawFrame(g, 0, 0, left, top, 20);
               this.cursorSprite.drawFrame(g, 0, 1, right, top, 24);
               this.cursorSprite.drawFrame(g, 0, 2, left, bottom, 36);
               this.cursorSprite.drawFrame(g, 0, 3, right, bottom, 40);
            }
         }

         g.setColor(0);
         g.setFont(Fonts.smallFont);
         int barHeight = Fonts.smallLineHeight;
         g.fillRect(0, 2, Fonts.screenWidth, barHeight);
         g.setColor(16777215);
         // A typewriter-style title shows only the first visibleChars characters, with a small
         // square after them when cursorBlink is set.
         String title = getString(39 + system).substring(0, this.visibleChars);
         int titleY = 2 + barHeight / 2;
         Fonts.drawStyledString(g, title, 1, titleY, 6);
         if (this.cursorBlink) {
            g.setColor(15790320);
            int blockSize = Fonts.smallBaseline / 2;
            g.fillRect(Fonts.smallFont.stringWidth(title) + 2, titleY - blockSize / 2, blockSize, blockSize);
         }
      }

   }

   /**
    * Returns the point on the orbit ellipse at the planet's angle. Since left + radiusX equals the
    * centre, x is centerX - (radiusX * cos >> 10), so radius 50 with cos 1024 lands 50 pixels left
    * of the centre. Orbits of {0, 0} return the centre before planetAngles is read.
    */
   private int[] getPlanetPosition(int system, int planet) {
      short centerX = this.planetCenters[system][0];
      short centerY = this.planetCenters[system][1];
      short[][] orbits;
      if ((orbits = this.orbitSizes[this.selectedSlot / 3])[planet][0] == 0 && orbits[planet][1] == 0) {
         return new int[]{centerX, centerY};
      } else {
         int radiusY = orbits[planet][1] / 2;
         int radiusX = orbits[planet][0] / 2;
         int left = centerX - orbits[planet][0] / 2;
         int top = centerY - orbits[planet][1] / 2;
         int[] position = new int[2];
         // cos and sin are fixed point with 10 fractional bits
         position[0] = left + radiusX - (radiusX * cos(this.planetAngles[planet]) >> 10);
         position[1] = top + radiusY - (radiusY * sin(this.planetAngles[planet]) >> 10);
         return position;
      }
   }

   /**
    * Builds a new Battle for player index and lays out the panels. With a portrait the left panel
    * takes its width; without one, the right panel keeps its width or takes 2/5 of the screen, 70
    * of 176, leaving 106 for text. The description is string 33 + index wrapped to the left width,
    * and the player is centred in the right panel at the bottom, registered and set to control
    * mode 3.
    */
   private void setPlayerPosition(int index) {
      this.player = new Battle((byte)index, this.shipTemplates[index]);
      if (this.portraits[index] == null) {
         if (this.rightPanelWidth <= 0) {
            this.rightPanelWidth = Fonts.screenWidth * 2 / 5;
         }

         this.leftPanelWidth = Fonts.screenWidth - this.rightPanelWidth;
      } else {
         this.leftPanelWidth = this.portraits[index].width;
         this.rightPanelWidth = Fonts.screenWidth - this.leftPanelWidth;
      }

      this.descriptionLines = wrapText(getString(33 + index), this.leftPanelWidth, Fonts.smallFont);
      this.player.autoPilot = true;
      this.player.resetFrom(this.player.shipTemplates[0]);
      this.player.moveTo(0, 0);
      this.player.placeAligned(this.leftPanelWidth + this.rightPanelWidth / 2, Fonts.screenHeight - this.player.animation.height, 17, true);
      this.player.register();
      this.player.controlMode = 3;
      this.player.paused = false;
   }

   /**
    * Releases the three music tracks used here and drops the image and template references, while
    * the menu and player are kept.
    */
   public final void release() {
      Fonts.releaseTrack(12);
      Fonts.releaseTrack(11);
      Fonts.releaseTrack(10);
      this.shipTemplates = null;
      this.satelliteShadow = null;
      this.shadows = null;
      this.portraits = null;
      this.playerNames = null;
      this.systemBackgrounds = null;
      this.cursorSprite = null;
      this.planetSprites = null;
   }

   /**
    * In mode 0 nothing is handled during phase 1, and mode 1 treats actions 2 and 3 as a change of
    * selectedSlot.
    */
   public final void onSelect(MenuController source, int index, String label, byte action) throws Exception {
      if (this.mode == 0) {
         if (this.phase == 0) {
            if (action == 2 || action == 3) {
               this.selectedIndex = index;
               this.scrollOffset = 0;
               this.enterTimer = 0;
               // The previous Battle is destroyed before setPlayerPosition creates the next one.
               this.player.destroy();
               this.setPlayerPosition(this.selectedIndex);
               return;
            }

            // Confirming starts the exit run. Confirm and back (actions 0 and 1) are disabled so no further choice is
            // taken until updateFrame hands over.
            if (action == 0) {
               Fonts.stopMusic();
               Fonts.playTrack(12, 1);
               this.player.animation.setAnim(0);
               // The third template is applied in place, keeping the current position, and control
               // mode 4 takes over for the exit run.
               this.player.resetFrom(this.player.shipTemplates[2]);
               this.player.moveTo(this.player.posX, this.player.posY);
               this.phase = 1;
               this.player.controlMode = 4;
               source.setEnabled((byte)0, false);
               source.setEnabled((byte)1, false);
               this.flashTimer = 7;
               this.progress = 0;
               return;
            }

            if (action == 1) {
               this.gameManager.pause();
               return;
            }
         }
      } else if (this.mode == 1) {
         if (action != 2 && action != 3) {
            if (action == 0) {
               // Confirming a locked stage does nothing. An unlocked one records stageIndex and
               // constructs a mode 0 screen, whose constructor puts its own menu on the canvas
               // with this menu passed in as previous.
               if (index <= Game.unlockedCount) {
                  Fonts.stopMusic();
                  Fonts.playTrack(11, 1);
                  this.gameManager.stageIndex = index;
                  new SelectScreen(this.gameManager, (byte)0, source);
               }

               return;
            }

            if (action == 1) {
               // Back releases this screen's assets and shows Game screen 1.
               this.release();
               this.gameManager.showScreen(1);
               Fonts.playTrack(1, -1);
               return;
            }
         } else {
            int previousSystem = this.selectedSlot / 3;
            this.selectedSlot = index;
            // Only a change of system restarts the orbit angles and the title; moving within a
            // system keeps them.
            if (previousSystem != this.selectedSlot / 3) {
               this.initAngles();
               this.visibleChars = 0;
               return;
            }
         }
      }

   }
}
