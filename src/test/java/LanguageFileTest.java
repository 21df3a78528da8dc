/*
 * Boots with ms-multiLang naming de.dat and checks that the main menu uses the German strings and
 * that the language code is de. It then reads every listed language resource in the game's format,
 * an int count followed by that many UTF strings. Each file must hold exactly 70 strings, with
 * non-empty text at every id the game reads. String 9 must also contain the %KM, %K5 and %K0
 * markers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** ms-multiLang naming a file loads it directly; every language file holds the same ids. */
public class LanguageFileTest {
    @BeforeClass
    public static void boot() throws Exception {
        MidletHarness.boot("ms-multiLang: de.dat");
    }

    @Test
    public void theNamedFileIsLoaded() throws Exception {
        MenuController menu = (MenuController) MidletHarness.screen(MenuController.class);
        assertEquals("de", MenuController.langCode);
        assertEquals("SPIELEN", menu.labels[0]);
    }

    @Test
    public void everyLanguageHasTheStringsTheGameReads() throws Exception {
        // Ids that must be non-empty in every file. The assertion message names the language and
        // the id that failed.
        int[] used = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 21, 23, 26, 33, 34, 35, 39, 40, 41, 63, 69 };
        for (int i = 0; i < Fonts.languageCodes.length; i++) {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + Fonts.languageCodes[i] + ".dat"));
            String[] strings = new String[in.readInt()];
            for (int j = 0; j < strings.length; j++) {
                strings[j] = in.readUTF();
            }
            assertEquals(70, strings.length);
            for (int j = 0; j < used.length; j++) {
                assertTrue(Fonts.languageCodes[i] + " " + used[j], strings[used[j]].length() > 0);
            }
            assertTrue(strings[9].indexOf("%KM") != -1 && strings[9].indexOf("%K5") != -1 && strings[9].indexOf("%K0") != -1);
        }
    }
}
