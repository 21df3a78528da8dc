/*
 * Builds scripts byte by byte, gives them to a sprite on stage 0 and ticks the game to check each
 * opcode's effect on velocity, heading, animation, missiles, children and position. One idle game
 * serves the whole class. Before each test it is cleared and stage0.map is reloaded, so sprites
 * from earlier tests are gone. Positions are scaled by 1024, as the << 10 shifts show. The last
 * test scans the nine shipped stages for opcodes 0 to 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each UnitScript opcode as a sprite runs its steps. */
public class UnitScriptTest {
    /**
     * Shared by every test; stage resets its contents, not the object itself.
     */
    static Game game;
    /**
     * A fresh template for each test borrows the animation of sprite template 8 and the stage's
     * template array, so its steps can be swapped freely.
     */
    Sprite template;

    @BeforeClass
    public static void boot() throws Exception {
        game = MidletHarness.idleGame();
    }

    @Before
    public void stage() throws Exception {
        game.clear();
        game.loadMap("stage0.map", 0);
        template = new Sprite();
        template.animation = game.spriteTemplates[8].animation;
        template.templates = game.spriteTemplates;
    }

    /** A step: the opcode, then shorts, except values given as Byte, which are written as bytes. */
    static byte[] step(int opcode, Object... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // DataOutputStream writes shorts big-endian, two bytes each, so step(8, 120, 100, 8192,
        // (byte) 2) gives 1 + 2 + 2 + 2 + 1 = 8 bytes.
        out.writeByte(opcode);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Byte) {
                out.writeByte(((Byte) values[i]).intValue());
            } else {
                // Any value that is not a Byte must be an Integer, or the cast throws
                // ClassCastException; writeShort keeps only the low 16 bits.
                out.writeShort(((Integer) values[i]).intValue());
            }
        }
        return bytes.toByteArray();
    }

    Sprite run(byte[]... steps) {
        // The steps must be set before the sprite is built from the template.
        template.steps = steps;
        Sprite unit = new Sprite(template);
        // The point (88, 60) becomes 90112 and 61440 in the sprite's units; register puts the
        // sprite where the game's ticks reach it.
        unit.moveTo(88 << 10, 60 << 10);
        unit.register();
        return unit;
    }

    @Test
    public void velocityAndHeadingRampToTheirTargets() throws Exception {
        // Opcode 0 ramps velocity x to 4000 over 4 frames at 1000 a frame, so three ticks give
        // 3000 while y stays 0.
        Sprite unit = run(step(0, 4000, 0, (byte) 4, (byte) 0), step(1, 180, 30, 2048, (byte) 0));
        assertEquals(0, unit.velocityY);
        MidletHarness.ticks(game, 3);
        assertEquals(3000, unit.velocityX);
        // The next step starts in the frame the last one ends: the heading turns 30 degrees a
        // frame from 270 (right) until it meets 180 (down), the speed is set at once.
        MidletHarness.ticks(game, 1);
        assertEquals(1, unit.currentStep);
        assertEquals(2048, unit.speed);
        assertEquals(300, unit.heading);
        // From 300, nine more turns of 30 pass 330, 0 and 120 to reach 180, where the step ends
        // with the speed pointing straight down.
        MidletHarness.ticks(game, 9);
        assertEquals(180, unit.heading);
        assertEquals(-1, unit.currentStep);
        assertEquals(2048, unit.velocityY);
        // 90 degrees less than the heading (0) is -90, met as 270 after three turns of -30.
        Sprite turning = run(step(1, -2090, -30, 2048, (byte) 0));
        MidletHarness.ticks(game, 3);
        assertEquals(270, turning.heading);
        assertEquals(-1, turning.currentStep);
    }

    @Test
    public void animationStepSetsSequenceFrameAndLifetime() throws Exception {
        // All five arguments are single bytes; the sequence and frame take effect before any tick.
        Sprite unit = run(step(2, (byte) 1, (byte) 2, (byte) 1, (byte) 1, (byte) 1));
        assertEquals(1, unit.animation.current);
        assertEquals(1, unit.animation.frame);
        // The unit survives two ticks and leaves the targets on the third.
        MidletHarness.ticks(game, 2);
        assertTrue(game.targets.contains(unit));
        MidletHarness.ticks(game, 1);
        assertFalse(game.targets.contains(unit));
    }

    @Test
    public void volleysFireTheirMissilesAtTheSpread() throws Exception {
        // One volley makes three missiles, each 20 degrees and 1024 speed beyond the last: the
        // third has heading 180 + 2*20 = 220 and speed 4096 + 2*1024.
        Sprite unit = run(step(3, 180, 20, 3, 0, (byte) 6, 4096, (byte) 2, (byte) 2, 1024, (byte) 0));
        MidletHarness.ticks(game, 1);
        assertEquals(3, game.lanes[0].size());
        Sprite last = (Sprite) game.lanes[0].lastElement();
        assertEquals(220, last.heading);
        assertEquals(4096 + 2 * 1024, last.speed);
        assertSame(unit, last.parent);
        // No missiles appear for three frames; the second volley of three comes on the fourth
        // tick, and the step then ends.
        MidletHarness.ticks(game, 3);
        assertEquals(3, game.lanes[0].size());
        MidletHarness.ticks(game, 1);
        assertEquals(6, game.lanes[0].size());
        assertEquals(-1, unit.currentStep);
    }

    @Test
    public void homingTurnsToTheNearestShipUntilItIsGone() throws Exception {
        // Both ships are set to group 4; near sits 62 units right of the unit and far about 160
        // away, so near is the one chosen.
        Sprite far = new Sprite(game.spriteTemplates[0]);
        far.group = 4;
        far.moveTo(10 << 10, 200 << 10);
        far.register();
        Sprite near = new Sprite(game.spriteTemplates[0]);
        near.group = 4;
        near.moveTo(150 << 10, 60 << 10);
        near.register();
        Sprite unit = run(step(1, 0, 0, 4096, (byte) 0), step(4, -1, 45, 0));
        MidletHarness.ticks(game, 1);
        assertSame(near, unit.script.target);
        MidletHarness.ticks(game, 1);
        // Up (0) turns 45 a frame towards the ship on the right (270): 315, then 270.
        assertEquals(270, unit.heading);
        // Once its target is destroyed, the homing step ends on the next tick.
        near.destroy();
        MidletHarness.ticks(game, 1);
        assertEquals(-1, unit.currentStep);
    }

    @Test
    public void spinOrbitsThenRestoresTheVelocity() throws Exception {
        // Opcode 0 with a ramp of 0 sets velocity y to 1024 at once, and the spin starts in the
        // same frame.
        Sprite unit = run(step(0, 0, 1024, (byte) 0, (byte) 0), step(5, 2, 0, 0, 90, 1));
        MidletHarness.ticks(game, 1);
        // The x radius 2 scales the change in sine from 0 to 90 degrees; the y radius 0 leaves y
        // at 1024.
        assertEquals((GameUtils.sin(90) - GameUtils.sin(0)) * 2, unit.velocityX);
        assertEquals(1024, unit.velocityY);
        // After four more ticks the spin ends and the earlier velocity returns: x 0, y 1024.
        MidletHarness.ticks(game, 4);
        assertEquals(0, unit.velocityX);
        assertEquals(1024, unit.velocityY);
        assertEquals(-1, unit.currentStep);
        // With both radii, y takes the change in cosine, so the unit circles.
        Sprite circling = run(step(5, 2, 3, 0, 90, 1));
        MidletHarness.ticks(game, 1);
        assertEquals((GameUtils.sin(90) - GameUtils.sin(0)) * 2, circling.velocityX);
        assertEquals((GameUtils.cos(90) - GameUtils.cos(0)) * 3, circling.velocityY);
    }

    @Test
    public void waitRemoveChildAndMoveTo() throws Exception {
        // Template child 12 gives the unit one child, reached as children[0].
        template.child = 12;
        Sprite unit = run(step(6, 3), step(7, (byte) 0), step(8, 120, 100, 8192, (byte) 2));
        Sprite shield = unit.children[0];
        // The wait of 3 holds back the removal for two ticks; on the third the wait ends, the
        // child is removed, and move step 2 begins in the same frame.
        MidletHarness.ticks(game, 2);
        assertTrue(game.targets.contains(shield));
        MidletHarness.ticks(game, 1);
        assertFalse(game.targets.contains(shield));
        assertEquals(2, unit.currentStep);
        // The loop runs at most 40 ticks; the speed never exceeds 8192, and the unit ends exactly
        // on (120, 100).
        for (int i = 0; i < 40 && unit.currentStep != -1; i++) {
            MidletHarness.ticks(game, 1);
            assertTrue(unit.speed <= 8192);
        }
        assertEquals(120 << 10, unit.posX);
        assertEquals(100 << 10, unit.posY);
    }

    @Test
    public void theShippedStagesUseEveryOpcode() throws Exception {
        // One flag per opcode 0 to 8; the first byte of each step is its opcode.
        boolean[] used = new boolean[9];
        for (int stage = 0; stage < 9; stage++) {
            // Each load replaces the shared game's stage; the next test's setup loads stage 0
            // again.
            game.loadMap("stage" + stage + ".map", stage);
            for (int t = 0; t < game.spriteTemplates.length; t++) {
                for (int i = 0; i < game.spriteTemplates[t].steps.length; i++) {
                    used[game.spriteTemplates[t].steps[i][0]] = true;
                }
            }
            // Every stage must also hold at least one placement.
            assertTrue(game.placements.length > 0);
        }
        for (int op = 0; op < used.length; op++) {
            assertTrue("opcode " + op, used[op]);
        }
    }
}
