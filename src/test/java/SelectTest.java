/*
 * Walks one booted MIDlet, in name order, from the main menu into the stage map, then into the
 * ship choice and back. The boot step presses 5 and waits for a MenuController with an owner,
 * which is the map. owner() casts that owner to SelectScreen, which holds the mode, animation and
 * selection state the tests read. Later tests rely on where earlier ones left the cursor and the
 * screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stage map and the character choice, walked with keys from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SelectTest {
    static Fonts canvas;
    static MenuController map;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = MidletHarness.boot();
        MidletHarness.screen(MenuController.class);
        MidletHarness.press('5');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return canvas.screen instanceof MenuController && ((MenuController) canvas.screen).owner != null;
            }
        });
        map = (MenuController) canvas.screen;
    }

    static SelectScreen owner() {
        return (SelectScreen) ((MenuController) canvas.screen).owner;
    }

    @Test
    public void a_theMapShowsTheNineStagesWithTheLockedOnes() throws Exception {
        SelectScreen screen = owner();
        assertEquals(1, screen.mode);
        assertArrayEquals(Game.stageNames(), map.labels);
        // Stage 0 starts open, with no icon, while stage 1 shows the screen's locked image.
        assertNull(map.icons[0]);
        assertSame(screen.lockedImage, map.icons[1]);
        assertEquals(10, Fonts.currentTrack);
        assertNull(GameUtils.current);
        // A planet angle must change within 300 ms, so the map animates with no key pressed.
        int angle = screen.planetAngles[0];
        Thread.sleep(300);
        assertTrue(screen.planetAngles[0] != angle);
        // By now the title is fully typed: visibleChars equals the length of string 39.
        assertEquals(GameUtils.getString(39).length(), screen.visibleChars);
    }

    @Test
    public void b_aLockedStageIsRefusedAndAnotherSystemRetypesItsTitle() throws Exception {
        final SelectScreen screen = owner();
        // Confirming locked stage 1 leaves the map shown with the cursor still on it.
        MidletHarness.press('6', '5');
        assertSame(map, canvas.screen);
        assertEquals(1, map.selected);
        MidletHarness.press('6', '6');
        assertEquals(3, map.selected);
        // Slots are grouped in threes, so slot 3 gives 3 / 3 = 1, the second system. Its title is
        // then retyped up to the length of string 40.
        assertEquals(1, screen.selectedSlot / 3);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return screen.visibleChars == GameUtils.getString(40).length();
            }
        });
        // Returns the cursor to stage 0, which the next test confirms.
        MidletHarness.press('4', '4', '4');
    }

    @Test
    public void c_theChosenShipPreviewsAndMovingChangesIt() throws Exception {
        // Confirming stage 0 opens the ship screen: a MenuController with an owner that is not the
        // map.
        MidletHarness.press('5');
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return canvas.screen != map && canvas.screen instanceof MenuController && ((MenuController) canvas.screen).owner != null;
            }
        });
        final SelectScreen screen = owner();
        assertEquals(0, screen.mode);
        assertEquals(0, Sprite.metagame.stageIndex);
        assertEquals(0, screen.player.shipKind);
        assertTrue(screen.player.autoPilot);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return !Sprite.metagame.lanes[0].isEmpty();
            }
        });
        Battle first = screen.player;
        // Moving right replaces the previewed ship with a new Battle of kind 1 and removes the old
        // one from the targets.
        MidletHarness.press('6');
        assertEquals(1, screen.selectedIndex);
        assertEquals(1, screen.player.shipKind);
        assertNotSame(first, screen.player);
        assertTrue(!Sprite.metagame.targets.contains(first));
        // The description holds as many lines as string 34 wraps to at leftPanelWidth in the small
        // font.
        assertEquals(GameUtils.wrapText(GameUtils.getString(34), screen.leftPanelWidth, Fonts.smallFont).length, screen.descriptionLines.length);
    }

    @Test
    public void d_backReturnsToTheMapThenToTheMainMenu() throws Exception {
        // Without ms-skPos, -7 acts as back. The first press returns to the map and keeps track 10
        // playing.
        MidletHarness.press(-7);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return canvas.screen == map;
            }
        });
        assertEquals(10, Fonts.currentTrack);
        MidletHarness.press(-7);
        MenuController menu = (MenuController) MidletHarness.screen(MenuController.class);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                // An owner of null marks the main menu rather than the map, and menu track 1 must
                // be playing again.
                return ((MenuController) canvas.screen).owner == null && Fonts.currentTrack == 1;
            }
        });
        assertEquals("PLAY", ((MenuController) canvas.screen).labels[0]);
    }
}
