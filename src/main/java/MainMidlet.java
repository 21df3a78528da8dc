import javax.microedition.midlet.MIDlet;

// MainMidlet is the application's entry point.
public class MainMidlet extends MIDlet {
    // Singleton instance, also used to reach the application's resources
    public static MainMidlet instance;
    public static Fonts canvas; // The main game canvas

    // The startApp() method is called by the application manager
    public final void startApp() {
        // Initialize the application if it hasn't been already
        if (instance == null) {
            instance = this;
            canvas = new Fonts(this);
        }
    }

    // The destroyApp() method is called by the application manager
    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopRunning();
        }
        
        // Cleared so a later startApp in the same VM builds a new canvas.
        canvas = null;
        instance = null;
    }

    // The pauseApp() method is called by the application manager
    public final void pauseApp() {}
}
