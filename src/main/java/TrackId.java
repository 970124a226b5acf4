/*
 * MIDlet entry point that publishes one Display through a static field, builds the file browser
 * once, and shows a splash on first start or the saved screen after a pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TrackId extends MIDlet {
    public static String version = "";
    public static Display display;

    /**
     * Null means the next startApp shows the splash; pauseApp sets it, destroyApp clears it.
     */
    private Displayable pausedScreen = null;
    private FileBrowser browser;      // файловый браузер
	
    public TrackId() {
        display = Display.getDisplay(this);
        version="версия "+this.getAppProperty("MIDlet-Version");
        browser = new FileBrowser(display, this);
    }
    public void startApp() {
        if (pausedScreen == null) {
            display.setCurrent(new SplashCanvas(browser, 2500));
        }
        else display.setCurrent(pausedScreen);
    }
    public void pauseApp() {
        pausedScreen = display.getCurrent();
    }
    public void destroyApp(boolean unconditional) {
        pausedScreen = null;
        display.setCurrent(null);
    }
    public final void exit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
