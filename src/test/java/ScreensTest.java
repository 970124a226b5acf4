/*
 * Checks the app's screens through the emulated phone: the start splash and the MIDlet's version
 * field, the root list, the About splash that only FIRE closes, exit to the launcher, and that
 * pause and resume keep the current screen. Each test restarts the MIDlet, and startApp waits for
 * the splash before the test begins.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** J1 Start, J5 About, J6 Exit, J7 Pause and resume. */
public class ScreensTest {

    @Before
    public void start() throws Exception {
        Phone.startApp();
    }

    @Test
    public void startShowsSplashWithVersionThenRoots() throws Exception {
        Canvas splash = (Canvas) Phone.current();
        assertEquals("версия 1.0", MIDletBridge.getCurrentMIDlet().getClass().getField("version").get(null));
        Image screen = Image.createImage(splash.getWidth(), splash.getHeight());
        // Painting into an off-screen image only checks that paint runs without throwing.
        splash.getClass().getMethod("paint", Graphics.class).invoke(splash, screen.getGraphics());
        java.util.List<String> roots = Phone.items((List) Phone.waitFor("/"));
        // Sorted so that the check does not rest on the order in which the roots are listed.
        roots.sort(null);
        assertEquals(Arrays.asList("c/", "e/"), roots);
    }

    @Test
    public void aboutShowsSplashUntilFire() throws Exception {
        // FIRE closes the start splash at once; its 2.5 s timer must not close About later
        Phone.press(Canvas.FIRE);
        List list = (List) Phone.waitFor("/");
        Phone.command("О программе");
        Canvas about = (Canvas) Phone.waitFor("SplashCanvas");
        // Longer than the start splash's timer, so a timer still pending would have replaced About
        // by now.
        Thread.sleep(3000);
        assertSame(about, Phone.current());
        Phone.press(Canvas.FIRE);
        assertSame(list, Phone.waitFor("/"));
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone.waitFor("/");
        Phone.command("Выход");
        // After exit, the emulator's context is back in the launcher.
        assertTrue(MIDletBridge.getMIDletContext().isLauncher());
    }

    @Test
    public void resumeShowsTheScreenOfThePause() throws Exception {
        Phone.waitFor("/");
        Phone.select("c/");
        List folder = (List) Phone.waitFor("/c/");
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        midlet.startApp();
        assertSame(folder, Phone.current());
    }
}
