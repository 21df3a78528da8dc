/*
 * Drives one booted MIDlet, in name order, from the main menu to the stage map and into stage 0.
 * From there it clears that stage, then enters stage 1 and plays it to a game over. choose moves
 * the map cursor and confirms twice: once for the stage, and again for the ship once the ship
 * screen has its frames. playUntil parks the canvas loop on an empty GameUtils and calls
 * updateFrame on the test thread until the game reaches the wanted state. Each test starts on the
 * screen where the previous one stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A stage played from the stage map: the cutscene, the background, a clear and a game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static Fonts canvas;
    static Game game;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = MidletHarness.boot();
        MidletHarness.screen(MenuController.class);
        game = Sprite.metagame;
    }

    /** From the stage map (already shown): the stage right of the cursor by moves, then the first ship. */
    static void choose(int moves) throws Exception {
        for (int i = 0; i < moves; i++) {
            MidletHarness.press('6');
        }
        MidletHarness.press('5');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                // The ship screen counts as ready only when a MenuController with loaded frames is
                // shown.
                return canvas.screen instanceof MenuController && ((MenuController) canvas.screen).frames != null;
            }
        });
        MidletHarness.press('5');
    }

    /** Runs the game's frames on the test thread until the state is reached. */
    static void playUntil(int state) throws Exception {
        // An empty screen takes the game off the loop, so from here on only this thread advances
        // it.
        canvas.screen = new GameUtils();
        Thread.sleep(100);
        // Capped at 5000 frames, so a state that is never reached fails at the assertion below
        // instead of hanging.
        for (int i = 0; i < 5000 && game.state != state; i++) {
            game.updateFrame();
        }
        assertEquals(state, game.state);
    }

    @Test
    public void a_theFirstStageOfASystemOpensWithItsCutsceneThenItsBackground() throws Exception {
        // 5 on the main menu opens the stage map, which choose expects to be showing.
        MidletHarness.press('5');
        MidletHarness.screen(MenuController.class);
        choose(0);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return game.state == 2;
            }
        });
        assertSame(game, canvas.screen);
        // At the first wait, state 2, the scene manager is in state 0 and track 0 plays. The
        // second wait then expects game state 3 with track 2.
        assertEquals(0, game.sceneManager.state);
        assertEquals(0, Fonts.currentTrack);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return game.state == 3 && Fonts.currentTrack == 2;
            }
        });
        assertEquals(1, game.sceneManager.state);
        // Skips the int length prefix of the stage file, then compares its first payload byte with
        // the loaded scene type.
        DataInputStream level = new DataInputStream(getClass().getResourceAsStream("/level3d_00.dat"));
        level.readInt();
        assertEquals(level.readByte(), game.sceneManager.scene.model.sceneType);
        assertSame(game.player, game.lanes[1].firstElement());
        assertTrue(MidletHarness.count(MidletHarness.paint(), 0x3BE3FF) > 0);
    }

    @Test
    public void b_clearingTheStageUnlocksTheNextAndReturnsToTheMap() throws Exception {
        // With the player invulnerable and blinkTimer at -1, frames are run until state 5.
        game.player.invulnerable = true;
        game.player.blinkTimer = -1;
        playUntil(5);
        assertEquals(13, Fonts.currentTrack);
        assertEquals(1, Game.unlockedCount);
        // After the clear, the settings record must hold the four bytes 1, 1, 1, 1.
        assertArrayEquals(new byte[] { 1, 1, 1, 1 }, Fonts.loadRecord("settings"));
        assertTrue(game.player.meter > 0);
        // Allows up to 60 more frames for the map to come back. The cast below fails if it has
        // not.
        for (int i = 0; i < 60 && !(canvas.screen instanceof MenuController); i++) {
            game.updateFrame();
        }
        MenuController map = (MenuController) canvas.screen;
        assertEquals(1, ((SelectScreen) map.owner).mode);
        // A null icon marks an open stage, as for stage 0 in SelectTest, so stage 1 is now
        // unlocked.
        assertNull(map.icons[1]);
    }

    @Test
    public void c_losingTheLastLifeEndsTheGameOnTheMainMenu() throws Exception {
        // The map is still showing after the previous test, so one move right picks stage 1.
        choose(1);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return game.state == 3 && Fonts.currentTrack == 2;
            }
        });
        assertEquals(1, game.stageIndex);
        // With no lives left, the next loss ends the game and brings lives down to -1.
        game.player.lives = 0;
        playUntil(4);
        assertEquals(-1, game.player.lives);
        assertEquals(9, Fonts.currentTrack);
        // Leaves the game-over state within 60 frames. The main menu then shows PLAY, and menu
        // track 1 restarts.
        for (int i = 0; i < 60 && game.state == 4; i++) {
            game.updateFrame();
        }
        assertEquals("PLAY", ((MenuController) canvas.screen).labels[0]);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Fonts.currentTrack == 1 && Fonts.currentPlayer.getState() == Player.STARTED;
            }
        });
    }
}
