/*
 * Boots one shared Game and its canvas once, then before each test builds a fresh ship from
 * player1.map while the stage templates stay in spriteTemplates for enemies, missiles and pickups.
 * Tests press and release keys on the shared canvas, advance the game with MidletHarness.ticks and
 * check the ship's fields and game.targets. Because game and canvas are static, every test relies
 * on newShip resetting input, option 2 and the sprite lists first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ship's rules: moving, firing, the tether, hits, pickups and scoring. */
public class BattleTest {
    static Game game;
    static Fonts canvas;
    Battle ship;

    @BeforeClass
    public static void boot() throws Exception {
        game = MidletHarness.idleGame();
        canvas = MidletHarness.canvas;
    }

    @Before
    public void newShip() throws Exception {
        canvas.resetInput();
        // With option 2 off the ship puts out no shots, as the firing test shows, so other tests
        // start without shots in the lanes.
        Fonts.optionEnabled[2] = false;
        game.clear();
        // loadMap replaces spriteTemplates, so the stage's templates are kept, the player map is
        // read with level -1 so no placements are read, and the stage templates are restored
        // afterwards.
        game.loadMap("stage0.map", 0);
        Sprite[] stage = game.spriteTemplates;
        game.loadMap("player1.map", -1);
        ship = new Battle((byte) 1, game.spriteTemplates);
        game.spriteTemplates = stage;
        ship.resetFrom(ship.shipTemplates[0]);
        ship.placeAligned(88, 150, Graphics.HCENTER | Graphics.VCENTER, true);
        ship.register();
        // The ship enters under its own movement; tests begin only once controlMode is back to 0,
        // meaning the keys steer it.
        while (ship.controlMode != 0) {
            MidletHarness.ticks(game, 1);
        }
        // Drops whatever the entry left behind; only the ship is registered again.
        game.clear();
        ship.register();
    }

    /**
     * Number of live sprites in a group; group 3 counts the ship's shots.
     */
    private int count(int group) {
        int n = 0;
        for (int i = 0; i < game.targets.size(); i++) {
            n += ((Sprite) game.targets.elementAt(i)).group == group ? 1 : 0;
        }
        return n;
    }

    @Test
    public void movesWithTheKeysAndStopsAtTheEdge() throws Exception {
        int x = ship.animation.x;
        canvas.keyPressed('4');
        MidletHarness.ticks(game, 3);
        // Three frames of the left key give 18 pixels, so 6 pixels per frame.
        assertEquals(x - 18, ship.animation.x);
        MidletHarness.ticks(game, 40);
        // The ship stops within one 6-pixel step of the left edge.
        assertTrue(ship.animation.x <= 0 && ship.animation.x > -6);
        canvas.keyReleased('4');
        canvas.keyPressed('8');
        MidletHarness.ticks(game, 40);
        assertTrue(ship.animation.y + ship.animation.height >= game.height);
        assertTrue(ship.animation.y + ship.animation.height < game.height + 6);
        canvas.keyReleased('8');
    }

    @Test
    public void firesEveryThirdFrameWithSideShotsFromLevelTwo() throws Exception {
        MidletHarness.ticks(game, 9);
        assertEquals(0, count(3));
        Fonts.optionEnabled[2] = true;
        MidletHarness.ticks(game, 9);
        // Nine frames with option 2 on give three shots: one every third frame.
        assertEquals(3, count(3));
        game.clear();
        ship.register();
        ship.setLevel(2);
        MidletHarness.ticks(game, 1);
        // From level 2 a single firing frame puts out three shots at once.
        assertEquals(3, count(3));
    }

    @Test
    public void theTetherRunsOnAFullGaugeThenRefills() throws Exception {
        // Half a gauge is not enough, so the tether is never created.
        ship.tetherGauge = 50;
        canvas.keyPressed('0');
        MidletHarness.ticks(game, 1);
        assertNull(ship.tether);
        ship.tetherGauge = 100;
        canvas.keyPressed('0');
        MidletHarness.ticks(game, 1);
        assertEquals(2, ship.tetherState);
        Sprite tether = ship.tether;
        assertTrue(game.targets.contains(tether));
        MidletHarness.ticks(game, 3);
        // After three frames in state 2 the tether settles in state 1.
        assertEquals(1, ship.tetherState);
        int drained = 0;
        while (ship.tetherState == 1) {
            MidletHarness.ticks(game, 1);
            drained++;
        }
        // A full gauge of 100 lasts exactly 50 frames in state 1.
        assertEquals(50, drained);
        assertEquals(3, ship.tetherState);
        assertEquals(0, ship.tetherGauge);
        while (ship.tetherState == 3) {
            MidletHarness.ticks(game, 1);
        }
        assertEquals(0, ship.tetherGauge);
        assertNull(ship.tether);
        assertFalse(game.targets.contains(tether));
        MidletHarness.ticks(game, 10);
        // Once the tether is gone, the gauge refills by 1 each frame.
        assertEquals(10, ship.tetherGauge);
    }

    @Test
    public void aHitTakesALifeLeavesDropsAndTheShipRespawnsBlinking() throws Exception {
        ship.setLevel(2);
        Sprite missile = new Sprite(game.spriteTemplates[6]);
        // Positions are pixels shifted left by 10, so the missile sits exactly on the ship.
        missile.moveTo(ship.posX, ship.posY);
        missile.register();
        MidletHarness.ticks(game, 1);
        assertEquals(1, ship.lives);
        assertEquals(2, ship.controlMode);
        assertEquals(0, ship.level);
        assertFalse(ship.animation.visible);
        assertFalse(game.targets.contains(missile));
        int drops = 0;
        for (int i = 0; i < game.targets.size(); i++) {
            drops += ((Sprite) game.targets.elementAt(i)).mode == 2 ? 1 : 0;
        }
        assertEquals(2, drops);
        MidletHarness.ticks(game, 22);
        assertTrue(ship.invulnerable);
        // Back under control once the rise from below the screen is done.
        assertEquals(3, ship.controlMode);
        MidletHarness.ticks(game, 12);
        assertEquals(0, ship.controlMode);
        assertTrue(ship.animation.y + ship.animation.height < game.height);
        boolean shown = ship.animation.visible;
        MidletHarness.ticks(game, 1);
        // While invulnerable the ship's visibility flips every frame, which is the blinking.
        assertTrue(shown != ship.animation.visible);
        MidletHarness.ticks(game, 60);
        assertFalse(ship.invulnerable);
    }

    @Test
    public void pickupsRaiseTheLevelThenScoreAndMedalsCount() throws Exception {
        // The level caps at 3, so the fourth power pickup adds 1000 to the meter and shows "+1000"
        // instead.
        for (int level = 1; level <= 4; level++) {
            Sprite power = new Sprite(game.spriteTemplates[1]);
            power.moveTo(ship.posX, ship.posY);
            power.register();
            MidletHarness.ticks(game, 1);
            assertFalse(game.targets.contains(power));
            assertEquals(Math.min(level, 3), ship.level);
        }
        assertEquals(1000, ship.meter);
        assertEquals("+1000", game.numberText);
        Sprite medal = new Sprite(game.spriteTemplates[2]);
        medal.moveTo(ship.posX, ship.posY);
        medal.register();
        MidletHarness.ticks(game, 1);
        assertEquals(1, ship.kills);
    }

    @Test
    public void shotsDestroyEnemiesForTheirOwnersScore() throws Exception {
        Sprite enemy = new Sprite(game.spriteTemplates[8]);
        enemy.moveTo(88 << 10, 40 << 10);
        enemy.register();
        Sprite shot = new Sprite(ship.shipTemplates[5]);
        shot.parent = ship;
        // 20 pixels below the enemy, the shot needs two frames to reach it and takes away part of
        // its health without scoring.
        shot.moveTo(enemy.posX, enemy.posY + (20 << 10));
        shot.register();
        MidletHarness.ticks(game, 2);
        assertFalse(game.targets.contains(shot));
        assertEquals(10, enemy.health);
        assertEquals(0, ship.meter);
        shot = new Sprite(ship.shipTemplates[5]);
        shot.parent = ship;
        shot.moveTo(enemy.posX, enemy.posY + (12 << 10));
        shot.register();
        MidletHarness.ticks(game, 1);
        assertFalse(game.targets.contains(enemy));
        // The killing shot's parent is the ship, so the enemy's score goes to the ship's meter.
        assertEquals(enemy.score, ship.meter);
        assertTrue(game.lanes[2].isEmpty());
    }
}
