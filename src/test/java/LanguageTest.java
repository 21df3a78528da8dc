/*
 * Boots with ms-multiLang: 1 and ms-skPos: 1 and expects the first screen to be the canvas's
 * language list, labelled with the language names. The test moves down one entry and selects it
 * with the soft key that selects under the swap. It then waits for French to load and checks that
 * the main menu that replaces the list shows French text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** ms-multiLang=1: the language list, with the soft keys swapped by ms-skPos=1. */
public class LanguageTest {
    @Test
    public void aChosenLanguageIsLoadedThenTheGameStarts() throws Exception {
        Fonts canvas = MidletHarness.boot("ms-multiLang: 1", "ms-skPos: 1");
        MenuController list = (MenuController) MidletHarness.screen(MenuController.class);
        assertSame(canvas.languageScreen, list);
        assertArrayEquals(Fonts.languageNames, list.labels);
        // Swapped: the left soft key is back, which the list ignores; the right one selects.
        MidletHarness.press('8', -6);
        assertSame(list, canvas.screen);
        assertEquals(1, list.selected);
        // Entry 1 is selected, and the wait below expects it to be fr.
        MidletHarness.press(-7);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return "fr".equals(MenuController.langCode);
            }
        });
        MenuController menu = (MenuController) MidletHarness.screen(MenuController.class);
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return MidletHarness.canvas.screen != MidletHarness.canvas.languageScreen;
            }
        });
        // Fetched again because the language list is itself a MenuController, so the earlier fetch
        // can return the list. Only once the canvas has left the language screen does this fetch
        // reach the main menu.
        menu = (MenuController) MidletHarness.screen(MenuController.class);
        assertEquals("JOUER", menu.labels[0]);
    }
}
