import javax.microedition.lcdui.Graphics;

/**
 * Game object: ships, enemies, shots, pickups and effects. Positions and velocities are fixed
 * point with 10 fractional bits, and posX, posY is the centre. Each sprite runs its template's
 * UnitScript steps in order, plays its animation and follows its parent when it is a child.
 */
public class Sprite {
    /** The game the sprites live in. */
    public static Game metagame;

    public Animation animation;
    /** Collision group: 1 enemy, 2 enemy missile or pickup, 3 player shot, 4 player ship. */
    public byte group;
    /** 0 ship, 1 missile, 2 pickup, 3 tether. */
    public byte mode;
    /** 1 when owned by the player; homing shots then look for enemies. */
    public byte kind;
    public byte subtype;
    /** Attach point of the parent this child sits on, -1 for the parent's centre. */
    public byte attachPoint;
    /** 1 when the child is hidden with its parent. */
    public byte attached;
    /** Hit points; a sprite with none is not destroyed by hits. */
    public int health;
    public int damage;
    public int score;
    /** Pickup subtype left on destruction, -1 for none. */
    public byte drop = -1;
    /** Template of a child added at creation, -1 for none. */
    public byte child = -1;
    /** Plays left of the animation, -1 forever, 0 stopped. */
    public int countdown;
    /** Updates per frame. */
    public int interval;
    public int timer;
    /** Destroyed once the animation has played countdown times. */
    public boolean expires;
    public boolean hitFlash;
    /** Templates for missiles, children and drops. */
    public Sprite[] templates;
    /** UnitScript steps and the one running; currentStep is -1 when all are done. */
    public byte[][] steps;
    public int currentStep = -1;
    public UnitScript script;
    public int posX;
    public int posY;
    public int velocityX;
    public int velocityY;
    public int speed;
    public int heading;
    /** Owner of a shot, or the sprite a child is attached to. */
    public Sprite parent;
    public Sprite[] children;

    public Sprite() {
    }

    public Sprite(Sprite template) {
        animation = new Animation(template.animation);
        group = template.group;
        mode = template.mode;
        kind = template.kind;
        subtype = template.subtype;
        attachPoint = template.attachPoint;
        health = template.health;
        damage = template.damage;
        score = template.score;
        drop = template.drop;
        countdown = template.countdown;
        interval = template.interval;
        expires = template.expires;
        templates = template.templates;
        if (template.child >= 0) {
            Sprite part = new Sprite(templates[template.child]);
            addChild(part);
            part.register();
        }
        resetFrom(template);
    }

    /** Starts the template's steps from the first, standing still. */
    public void resetFrom(Sprite template) {
        setHeading(0, 0);
        steps = template.steps;
        currentStep = -1;
        if (steps != null && steps.length > 0) {
            currentStep = 0;
            script = UnitScript.create(this, steps[0]);
            try {
                script.parse();
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
    }

    public void reset() {
        currentStep = -1;
        script = null;
        hitFlash = false;
        timer = 0;
    }

    public void register() {
        metagame.addSprite(this);
    }

    /** Removes the sprite and its children from the game. */
    public void destroy() {
        metagame.removeSprite(this);
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].destroy();
                }
            }
        }
    }

    /** Adds a child and returns its index for removeChild. */
    public int addChild(Sprite sprite) {
        int n = children == null ? 0 : children.length;
        Sprite[] grown = new Sprite[n + 1];
        if (n > 0) {
            System.arraycopy(children, 0, grown, 0, n);
        }
        grown[n] = sprite;
        children = grown;
        sprite.parent = this;
        sync();
        return n;
    }

    public void removeChild(int index) {
        if (children != null && index >= 0 && index < children.length && children[index] != null) {
            children[index].destroy();
            children[index] = null;
        }
    }

    public void moveTo(int x, int y) {
        posX = x;
        posY = y;
        sync();
    }

    /** Places the sprite so that the anchor point of its frame is at pixel x, y. */
    public void placeAligned(int x, int y, int anchor, boolean now) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= animation.width / 2;
        } else if ((anchor & Graphics.HCENTER) == 0) {
            x += animation.width / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= animation.height / 2;
        } else if ((anchor & Graphics.VCENTER) == 0) {
            y += animation.height / 2;
        }
        posX = x << 10;
        posY = y << 10;
        if (now) {
            sync();
        }
    }

    public static void clampToScreen(Sprite sprite) {
        int half = sprite.animation.width / 2 << 10;
        sprite.posX = Math.max(half, Math.min(sprite.posX, (metagame.width << 10) - half));
        half = sprite.animation.height / 2 << 10;
        sprite.posY = Math.max(half, Math.min(sprite.posY, (metagame.height << 10) - half));
        sprite.sync();
    }

    /** Sets the velocity, and the speed and heading that it gives. */
    public void setVelocity(int x, int y) {
        velocityX = x;
        velocityY = y;
        speed = (int) Math.sqrt((double) x * x + (double) y * y);
        if (speed != 0) {
            heading = GameUtils.angleOf(-x, y);
        }
    }

    /** Heading in degrees: 0 up, 90 left, 180 down, 270 right. */
    public void setHeading(int speed, int heading) {
        this.speed = speed;
        this.heading = heading;
        velocityX = -speed * GameUtils.sin(heading) >> 10;
        velocityY = -speed * GameUtils.cos(heading) >> 10;
    }

    public void showNumber(int value, int x, int y) {
        metagame.numberText = "+" + value;
        metagame.numberX = x >> 10;
        metagame.numberY = y >> 10;
        metagame.numberTimer = 20;
    }

    public void spawnDrop(byte type) {
        Sprite pickup = new Sprite(metagame.spriteTemplates[1 + type]);
        pickup.moveTo(posX, posY);
        clampToScreen(pickup);
        pickup.register();
    }

    /**
     * Called when spr touches this sprite. A missile is spent; a sprite with hit points loses
     * spr's damage and, at none, explodes, scores for spr's owner and leaves its drop.
     */
    public void onHit(Sprite spr) {
        if (spr.mode == 1) {
            spr.destroy();
        }
        if (health <= 0) {
            return;
        }
        hitFlash = true;
        health -= spr.damage;
        if (health <= 0) {
            Sprite blast = new Sprite(metagame.spriteTemplates[0]);
            blast.moveTo(posX, posY);
            blast.register();
            Sprite owner = spr.parent instanceof Battle ? spr.parent : spr;
            if (owner instanceof Battle) {
                ((Battle) owner).addScore(score);
                showNumber(score, posX, posY);
            }
            if (drop >= 0) {
                spawnDrop(drop);
            }
            destroy();
        }
    }

    public void update() throws Exception {
        while (currentStep >= 0) {
            if (script.done == 0) {
                script.update();
                if (script.done == 0) {
                    break;
                }
            }
            if (++currentStep >= steps.length) {
                currentStep = -1;
                break;
            }
            script = UnitScript.create(this, steps[currentStep]);
            script.parse();
        }
        posX += velocityX;
        posY += velocityY;
        if (countdown != 0 && --timer <= 0) {
            timer = interval;
            if (++animation.frame >= animation.frames[animation.current].length) {
                if (countdown > 0 && --countdown == 0) {
                    animation.frame--;
                    if (expires) {
                        destroy();
                    }
                } else {
                    animation.frame = 0;
                }
            }
        }
        sync();
        // Gone once wholly past the edge it moves towards; the player's ship only flies off.
        Animation a = animation;
        if (group != 4 && (a.y > metagame.height && velocityY > 0 || a.y + a.height < 0 && velocityY < 0
                || a.x > metagame.width && velocityX > 0 || a.x + a.width < 0 && velocityX < 0)) {
            destroy();
        }
    }

    /** Moves the animation to the position, and the children to their attach points. */
    public void sync() {
        if (animation == null) {
            return;
        }
        animation.x = (posX >> 10) - animation.width / 2;
        animation.y = (posY >> 10) - animation.height / 2;
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                Sprite c = children[i];
                if (c != null) {
                    byte[] offset = animation.offsetFor(c.attachPoint, c.animation);
                    c.posX = animation.x + offset[0] + c.animation.width / 2 << 10;
                    c.posY = animation.y + offset[1] + c.animation.height / 2 << 10;
                    c.sync();
                }
            }
        }
    }

    /** Draws the children the game does not draw (the shadow), then the sprite. */
    public void draw(Graphics g) {
        if (!animation.visible || attached == 1 && !parent.animation.visible) {
            return;
        }
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null && !metagame.targets.contains(children[i])) {
                    children[i].draw(g);
                }
            }
        }
        SpriteImage[][] set = hitFlash ? animation.flashFrames : animation.frames;
        set[animation.current][animation.frame].draw(g, animation.x, animation.y);
        hitFlash = false;
    }
}
