/*
 * Boots the MIDlet with ms-multiLang naming xx.dat and waits until the display shows a Form. It
 * then checks the form's title, that its first item has text, and that the canvas holds no game
 * screen. Finally it sends an Exit command through the canvas and expects the host to keep no
 * context for the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A failure while starting shows the fatal error form, whose Exit ends the MIDlet. */
public class FatalErrorTest {
    @Test
    public void aMissingLanguageFileShowsTheFatalErrorForm() throws Exception {
        MidletHarness.boot("ms-multiLang: xx.dat");
        final MainMidlet midlet = MainMidlet.instance;
        MidletHarness.waitFor(new MidletHarness.Condition() {
            public boolean holds() {
                return Display.getDisplay(midlet).getCurrent() instanceof Form;
            }
        });
        Form form = (Form) Display.getDisplay(midlet).getCurrent();
        assertEquals("Fatal error!", form.getTitle());
        assertTrue(form.get(0).toString().length() > 0);
        // The canvas must have no screen at all, so the game loop never reached a menu after the
        // failure.
        assertNull(MidletHarness.canvas.screen);
        MidletHarness.canvas.commandAction(new Command("Exit", Command.EXIT, 1), form);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
