/**
 * Player ship sprite: each frame update runs the tether cycle, the respawn and scripted-control
 * modes, invulnerability blinking, keyboard steering, exhaust particles and the main and turret
 * guns, while onHit handles pickups, tether protection and losing a life. The ship owns a shadow
 * child and two turret children made in the constructor, plus a tether child that exists only
 * while tetherState is nonzero. Weapon power is a level from 0 to 3 set through setLevel; pickups
 * raise it and a death drops one pickup per level. Score changes go to both points and meter
 * through addScore.
 */
public final class Battle extends Sprite {
    /**
     * Input source read by update for held and pressed key codes; being static, it is shared by
     * every Battle.
     */
    public static Fonts canvas;

    public byte shipKind;
    /**
     * Read by fixed slots: 0 and 1 feed resetFrom, 3 and 4 the turrets, 5 to 8 the main bullet per
     * level, 9 to 12 the turret shots, 13 the muzzle flash, 14 the shadow and 15 the exhaust
     * particle.
     */
    public Sprite[] shipTemplates;
    /**
     * points and meter both change through addScore, but reset clears points every time while
     * meter survives a reset with origin true.
     */
    public int points = 0;
    public int meter = 0;
    public int lives = 2;
    public int kills = 0;
    public int wave = 0;
    public int shots = 0;
    /**
     * Tether energy from 0 to 100; it refills by one per idle frame, and a tether can only start
     * at exactly 100.
     */
    public int tetherGauge = 100;
    public Sprite shadow;
    public Sprite tether;
    /**
     * 0 idle, 2 opening, 1 active, 3 closing; update drives the cycle and reads tether in states 1
     * to 3, so it must be non-null there.
     */
    public byte tetherState = 0;
    /**
     * Child index returned by addChild, needed later to remove the tether.
     */
    public int tetherId;
    /**
     * 0 player control, 2 dead and waiting to respawn, 3 following the step script until
     * currentStep is -1.
     */
    public byte controlMode = 0;
    public int level;
    public int respawnTimer;
    /**
     * Frames of blinking left while invulnerable; -1 keeps the blinking going indefinitely.
     */
    public int blinkTimer;
    public boolean invulnerable;
    public boolean autoPilot;
    public boolean paused;
    public int frameCounter;
    /**
     * Counts down from 20 after reaching level 2 or more; the turrets flash on its even values.
     */
    public int flashTimer;
    public Sprite[] turrets;
    /**
     * Alternates between 0 and 1 on each turret volley of ship kind 1.
     */
    public int phase;
    public int shotDelay;
    /**
     * Frames until the main gun may fire again; set to 3 after each shot.
     */
    public int spawnTimer;

    public Battle(byte kind, Sprite[] templates) {
        super();
        this.shipKind = kind;
        this.shipTemplates = templates;
        this.animation = new Animation(templates[0].animation);
        this.shadow = new Sprite(templates[14]);
        this.shadow.attachPoint = 0;
        this.addChild(this.shadow);
        // Both turrets start hidden at attach points 1 and 2; setLevel shows them from level 2.
        this.turrets = new Sprite[2];
        int i = 0;
        while(i < 2) {
            this.turrets[i] = new Sprite(templates[3 + i]);
            this.turrets[i].attachPoint = ((byte)(i + 1));
            this.turrets[i].attached = 1;
            this.turrets[i].moveTo(this.posX, this.posY);
            this.turrets[i].register();
            this.turrets[i].animation.visible = false;
            this.addChild(this.turrets[i]);
            ++i;
        }

        this.group = 4;
        this.damage = 20;
        // Leaves controlMode at 3, so the ship plays its template step script before the player
        // gets control.
        this.resetFrom(templates[1]);
    }

    /**
     * With origin true, lives, kills, wave, shots, meter and level are kept. Points, tetherGauge
     * and the tether are always cleared.
     */
    public final void reset(boolean origin) {
        this.tetherGauge = 100;
        super.reset();
        // Removes the tether child by the id stored in startTether; clearing only the field would
        // leave the child attached.
        if(this.tether != null) {
            this.removeChild(this.tetherId);
            this.tether = null;
        }

        this.tetherState = 0;
        this.controlMode = 0;
        this.animation.visible = true;
        this.shadow.animation.visible = true;
        this.blinkTimer = 0;
        this.invulnerable = false;
        this.setVelocity(0, 0);
        this.points = 0;
        // origin false is a full restart: lives back to 2, which allows three deaths since respawn
        // needs lives >= 0, and level 0, which hides the turrets.
        if(!origin) {
            this.kills = 0;
            this.wave = 0;
            this.shots = 0;
            this.meter = 0;
            this.lives = 2;
            this.setLevel(0);
        }
    }

    public final void addScore(int amount) {
        this.meter += amount;
        this.points += amount;
        // Negative amounts are allowed and each total clamps at zero on its own, e.g. points 50
        // and meter 30 with amount -40 give points 10 and meter 0.
        if(this.meter < 0) {
            this.meter = 0;
        }

        if(this.points < 0) {
            this.points = 0;
        }
    }

    public final void resetFrom(Sprite template) {
        super.resetFrom(template);
        this.controlMode = 3;
    }

    public final void startTether() {
        // Starts in the opening state with anim 2 and countdown 1; update moves it to state 1 once
        // the tether's countdown reaches 0.
        this.tetherState = 2;
        Sprite sprite = new Sprite(metagame.spriteTemplates[3]);
        this.tether = sprite;
        this.tether.attachPoint = -1;
        this.tether.mode = 3;
        this.tether.moveTo(0, 0);
        this.tether.animation.setAnim(2);
        this.tether.countdown = 1;
        this.tether.templates = null;
        this.tether.register();
        this.tetherId = this.addChild(this.tether);
        // Each tether use counts as one shot.
        ++this.shots;
    }

    @Override
    public final void update() throws Exception {
        // Option 2 acts as autofire: the guns fire without holding key 16, and key 16 can also
        // start the tether.
        boolean autoFire = Fonts.optionEnabled[2];
        switch(this.tetherState) {
            case 0: {
                // Idle: refill one per frame, so an empty gauge needs 100 frames before a tether
                // can start again.
                if(this.tetherGauge < 100) {
                    ++this.tetherGauge;
                }
                break;
            }
            case 1: {
                // Active: drain two per frame, so a full gauge lasts 50 frames.
                this.tetherGauge -= 2;
                if(this.tetherGauge <= 0) {
                    this.tetherState = 3;
                    this.tetherGauge = 0;
                    this.tether.animation.setAnim(3);
                    this.tether.countdown = 1;
                    this.tether.animation.visible = true;
                }
                else if(this.tetherGauge <= 20) {
                    // For a gauge of 20 and below, the last 10 active frames, the tether's
                    // visibility is set each frame from the child stored at tetherId.
                    this.tether.animation.visible = !this.children[this.tetherId].animation.visible;
                }
                break;
            }
            case 2: {
                if(this.tether.countdown == 0) {
                    this.tetherState = 1;
                    this.tether.animation.setAnim(0);
                    this.tether.countdown = -1;
                }
                break;
            }
            case 3: {
                // Closing ends when anim 3's countdown reaches 0; the state returns to 0 so the
                // gauge can refill.
                if(this.tether.countdown == 0) {
                    this.tetherState = 0;
                    this.tether = null;
                    this.removeChild(this.tetherId);
                }
                break;
            }
        }

        switch(this.controlMode) {
            case 2: {
                // onHit enters mode 2 with respawnTimer 20; while it counts down, blinkTimer is
                // held at 60. At 0, a ship with lives still >= 0 comes back; otherwise nothing
                // runs and the ship stays in mode 2.
                if(this.respawnTimer <= 0) {
                    if(this.lives >= 0) {
                        this.animation.visible = true;
                        this.invulnerable = true;
                        this.blinkTimer = 60;
                        // Respawning drops any tether and refills the gauge.
                        if(this.tether != null) {
                            this.tetherGauge = 100;
                            this.tetherState = 0;
                            this.tether = null;
                            this.removeChild(this.tetherId);
                        }

                        // resetFrom switches controlMode to 3, so control returns only when the
                        // step script ends (currentStep == -1).
                        this.resetFrom(this.shipTemplates[0]);
                        // Re-applies the current position, which onHit set below the screen.
                        this.moveTo(this.posX, this.posY);
                    }
                }
                else {
                    --this.respawnTimer;
                    this.invulnerable = true;
                    this.blinkTimer = 60;
                }
                break;
            }
            case 3: {
                if(this.currentStep == -1) {
                    this.controlMode = 0;
                }
                break;
            }
        }

        // blink while invulnerable
        if(this.invulnerable) {
            // A blinkTimer of -1 is never decremented because || skips the right side, so the
            // blinking never ends. Otherwise it toggles for 60 frames and then stays visible.
            if(this.blinkTimer == -1 || --this.blinkTimer > 0) {
                this.animation.visible = !this.animation.visible;
            }
            else {
                this.animation.visible = true;
                this.invulnerable = false;
            }

            this.shadow.animation.visible = this.animation.visible;
        }

        // With flashTimer 20, the turrets get hitFlash on 20, 18 down to 2, that is 10 of the 20
        // frames.
        if(this.turrets != null && this.flashTimer > 0) {
            if(this.flashTimer % 2 == 0) {
                this.turrets[0].hitFlash = true;
                this.turrets[1].hitFlash = true;
            }

            --this.flashTimer;
        }

        // Steering and tether input count only in mode 0 and without autoPilot.
        if(this.controlMode == 0 && !this.autoPilot) {
            // && binds before ||, so this reads key 32, or key 16 with autofire on.
            if(canvas.isHeld(32) || canvas.isHeld(16) && autoFire) {
                canvas.consumePressed(16);
                canvas.consumePressed(32);
                if(this.tetherState == 0 && this.tetherGauge == 100) {
                    this.startTether();
                }
            }

            // Left wins when both are held, and at an edge the held key falls through to the stop
            // branch. velocityX is only written when moving the other way or standing still. 6144
            // is 6 << 10, the scale the exhaust speed below uses.
            if(canvas.isHeld(4) && this.animation.x > 0) {
                if(this.velocityX >= 0) {
                    this.velocityX = -6144;
                }
            }
            else if(canvas.isHeld(8) && this.animation.x + this.animation.width < metagame.width) {
                if(this.velocityX <= 0) {
                    this.velocityX = 6144;
                }
            }
            else if(this.velocityX != 0) {
                this.velocityX = 0;
            }

            // Unlike the horizontal speed, the vertical speed is overwritten every frame.
            if(canvas.isHeld(1) && this.animation.y > 0) {
                this.velocityY = -6144;
            }
            else if(canvas.isHeld(2) && this.animation.y + this.animation.height < metagame.height) {
                this.velocityY = 6144;
            }
            else {
                this.velocityY = 0;
            }
        }

        // The ship's anim follows horizontal direction: 2 left, 1 right, 0 still.
        if(this.velocityX < 0) {
            this.animation.setAnim(2);
        }
        else if(this.velocityX > 0) {
            this.animation.setAnim(1);
        }
        else {
            this.animation.setAnim(0);
        }

        // The shadow's anim follows vertical direction and setAnim is only called when it changes.
        if(this.velocityY < 0) {
            if(this.shadow.animation.current != 2) {
                this.shadow.animation.setAnim(2);
            }
        }
        else if(this.velocityY > 0) {
            if(this.shadow.animation.current != 1) {
                this.shadow.animation.setAnim(1);
            }
        }
        else if(this.shadow.animation.current != 0) {
            this.shadow.animation.setAnim(0);
        }

        // exhaust particle every other frame
        ++this.frameCounter;
        // frameCounter is reset after each particle, so between frames it holds only 0 or 1.
        if(this.frameCounter % 2 == 0) {
            Sprite particle = new Sprite(this.shipTemplates[15]);
            particle.expires = true;
            particle.countdown = 1;
            particle.interval = 3;
            particle.timer = 3;
            // + binds before <<, so a random value of 1 gives (1 + 4) << 10 = 5120 downward.
            particle.setVelocity(0, Fonts.randomBelow(3) + 4 << 10);
            // Horizontal jitter comes from nextRandom() % table[0][2]; Java's % keeps the sign of
            // the left operand, so a negative random places the particle left of center.
            particle.placeAligned(this.animation.x + this.animation.width / 2 + Fonts.nextRandom() % this.animation.table[0][2], this.animation.y + this.animation.height, 17, true);
            particle.register();
            this.frameCounter = 0;
        }

        // The base update runs after this frame's velocities are chosen.
        super.update();
        // Guns fire only in mode 0 and while not paused; both cooldowns tick only here, so they
        // stay frozen in other modes.
        if(this.controlMode == 0
            && !this.paused) {
            if(this.spawnTimer > 0) {
                --this.spawnTimer;
            }

            if(this.shotDelay > 0) {
                --this.shotDelay;
            }

            // autoPilot fires without any input.
            if(this.autoPilot || autoFire || canvas.isHeld(16)) {
                if(this.spawnTimer <= 0) {
                    Sprite bullet;
                    // Ship kind 2 at level 3 fires two main bullets, a quarter width left and
                    // right of center, instead of one.
                    if(this.shipKind == 2 && this.level == 3) {
                        Sprite leftBullet = new Sprite(this.shipTemplates[5 + this.level]);
                        leftBullet.parent = this;
                        leftBullet.moveTo(0, 0);
                        leftBullet.placeAligned(this.animation.x + this.animation.width / 2 - this.animation.width / 4, this.animation.y, 33, true);
                        leftBullet.register();
                        bullet = new Sprite(this.shipTemplates[5 + this.level]);
                        bullet.parent = this;
                        bullet.moveTo(0, 0);
                        bullet.placeAligned(this.animation.x + this.animation.width / 2 + this.animation.width / 4, this.animation.y, 33, true);
                    }
                    else {
                        // The main bullet template is 5 + level, so levels 0 to 3 use templates 5
                        // to 8.
                        bullet = new Sprite(this.shipTemplates[5 + this.level]);
                        bullet.parent = this;
                        bullet.moveTo(0, 0);
                        bullet.placeAligned(this.animation.x + this.animation.width / 2, this.animation.y, 33, true);
                    }

                    bullet.register();
                    Sprite flash = new Sprite(this.shipTemplates[13]);
                    // The muzzle flash is placed at the ship's offset point 3 for the flash
                    // animation.
                    byte[] offset = this.animation.offsetFor(3, flash.animation);
                    flash.moveTo(0, 0);
                    flash.placeAligned(this.animation.x + offset[0], this.animation.y + offset[1], 20, true);
                    flash.register();
                    // Decrementing from 3 lets the next shot fire three frames later, so the main
                    // gun fires every third frame.
                    this.spawnTimer = 3;
                }

                // The turret templates are 9 and 10 at level 2, and 11 and 12 at level 3.
                if(this.level >= 2 && this.shotDelay <= 0) {
                    Sprite leftShot = new Sprite(this.shipTemplates[9 + (this.level - 2) * 2]);
                    leftShot.parent = this;
                    byte[] turretOffset = this.turrets[0].animation.offsetFor(0, leftShot.animation);
                    leftShot.moveTo(0, 0);
                    leftShot.placeAligned(this.turrets[0].animation.x + turretOffset[0], this.turrets[0].animation.y + turretOffset[1], 20, true);
                    leftShot.register();
                    Sprite rightShot = new Sprite(this.shipTemplates[10 + (this.level - 2) * 2]);
                    rightShot.parent = this;
                    // The right shot uses anim 1 only when its template has more than one frame
                    // set.
                    if(rightShot.animation.frames.length > 1) {
                        rightShot.animation.setAnim(1);
                    }

                    turretOffset = this.turrets[1].animation.offsetFor(0, rightShot.animation);
                    rightShot.moveTo(0, 0);
                    rightShot.placeAligned(this.turrets[1].animation.x + turretOffset[0], this.turrets[1].animation.y + turretOffset[1], 20, true);
                    rightShot.register();
                    // Cooldowns: kind 2 waits 12 frames, kind 1 waits 6 at level 2 and 4 at level
                    // 3, and any other kind 4. The returns only skip the remaining branches, since
                    // nothing follows in update.
                    if(this.shipKind == 2) {
                        this.shotDelay = 12;
                        return;
                    }

                    if(this.shipKind == 1) {
                        if(this.level == 2) {
                            this.shotDelay = 6;
                        }
                        else if(this.level == 3) {
                            this.shotDelay = 4;
                        }

                        // every other volley flies straight up
                        if(this.phase == 0) {
                            leftShot.setVelocity(0, leftShot.velocityY);
                            rightShot.setVelocity(0, rightShot.velocityY);
                            this.phase = 1;
                            return;
                        }

                        this.phase = 0;
                        return;
                    }

                    if(this.level == 2 || this.level == 3) {
                        this.shotDelay = 4;
                    }
                }
            }
        }
    }

    /**
     * Below 2 the turrets are hidden; from 2 up they show. The level is stored without a range
     * check.
     */
    public final void setLevel(int level) {
        if(level < 2) {
            if(this.turrets != null) {
                this.turrets[0].animation.visible = false;
                this.turrets[1].animation.visible = false;
            }
        }
        else if(level >= 2) {
            this.turrets[0].animation.visible = true;
            this.turrets[1].animation.visible = true;
            this.flashTimer = 20;
        }

        this.level = level;
    }

    public final void onHit(Sprite spr) {
        // Mode 2 sprites are pickups. Subtype 0 raises the level, or at level 3 gives 1000 points
        // shown at the ship; subtype 1 counts a kill. The pickup is destroyed, an effect spawns
        // where it was, and super.onHit is skipped.
        if(spr.mode == 2) {
            if(spr.subtype == 0) {
                if(this.level == 3) {
                    this.showNumber(1000, this.posX, this.posY);
                    this.addScore(1000);
                }
                else {
                    this.setLevel(this.level + 1);
                    Sprite shift = new Sprite(metagame.spriteTemplates[4]);
                    shift.moveTo(this.posX, this.posY);
                    Sprite.clampToScreen(shift);
                    shift.register();
                }
            }

            if(spr.subtype == 1) {
                ++this.kills;
            }

            spr.destroy();
            Sprite effect = new Sprite();
            effect.animation = new Animation(metagame.animationFrames);
            effect.expires = true;
            effect.countdown = 1;
            effect.group = 5;
            effect.moveTo(spr.posX, spr.posY);
            effect.register();
            return;
        }
        else if(this.tetherState == 1 && spr.mode == 1) {
            return;
        }
        else if(this.controlMode == 0 && !this.invulnerable) {
            --this.lives;
            Sprite wreck = new Sprite(metagame.spriteTemplates[5]);
            wreck.templates = metagame.spriteTemplates;
            wreck.moveTo(this.posX, this.posY);
            wreck.register();
            this.kills = 0;
            // One pickup is dropped per level before the level falls to 0, e.g. dying at level 3
            // spawns three.
            int i = 0;
            while(i < this.level) {
                this.spawnDrop(((byte)0));
                ++i;
            }

            this.setLevel(0);
            this.controlMode = 2;
            this.animation.visible = false;
            // Parks the hidden ship centered 10 below the bottom of the screen for the 20-frame
            // respawn wait.
            this.placeAligned(metagame.width / 2, metagame.height + 10, 17, true);
            this.setVelocity(0, 0);
            this.respawnTimer = 20;
            Fonts.vibrate(1000);
        }

        // Reached for every hit except pickups and mode 1 hits blocked by the tether.
        super.onHit(spr);
    }
}
