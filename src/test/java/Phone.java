import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.fail;

/**
 * The phone as the tests use it: MicroEmulator headless in this JVM, its storage roots under
 * target/, and the recognition server stand-in on a free loopback port behind the proxy setting.
 */
final class Phone {
    static final File HOME = new File("target/phone-home").getAbsoluteFile();
    static final File STORAGE = new File(HOME, ".microemulator/filesystem");
    static final File CATALOGUE = new File("stubs/catalogue").getAbsoluteFile();
    static int port;
    private static boolean started = false;

    /**
     * Starts the MIDlet anew, as the phone does, and waits for its splash; the emulator and the
     * server start once.
     */
    static void startApp() throws Exception {
        if (started) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        else {
            if (HOME.exists()) {
                Files.walk(HOME.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
            new File(STORAGE, "c").mkdirs();
            new File(STORAGE, "e").mkdirs();
            System.setProperty("user.home", HOME.getPath());
            port = freePort();
            RecognitionServer.start(port, CATALOGUE);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
            // MicroEmulator rewrites MIDlet classes to use its MIDletTimer, which now and then loses
            // the wake-up of a task scheduled right after the timer is made (SplashCanvas does that)
            // and leaves the splash up; the tests load the classes as compiled.
            MIDletClassLoader.instrumentMIDletClasses = false;
            // the MIDlet attributes are those of the JAR's manifest
            Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem",
                    "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "TrackId"});
            started = true;
        }
        waitFor("SplashCanvas");
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int free = socket.getLocalPort();
        socket.close();
        return free;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The screen once the display has handled the events sent before this call. */
    static Displayable current() throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(handled::countDown);
        handled.await(5, TimeUnit.SECONDS);
        return display().getCurrent();
    }

    /** Waits up to 15 s for a screen whose title or class name is what. */
    static Displayable waitFor(String what) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            Displayable d = current();
            if (d != null && (what.equals(d.getTitle()) || what.equals(d.getClass().getName()))) return d;
            Thread.sleep(100);
        }
        Displayable d = current();
        fail("waited for " + what + ", the screen is " + (d == null ? null : d.getClass().getName() + " " + d.getTitle()));
        return null;
    }

    /** The user presses a key that has this game action. */
    static void press(int gameAction) {
        int keyCode = DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction);
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** The user moves to the item on the current list and chooses it: the list's select command. */
    static void select(String item) throws Exception {
        List list = (List) current();
        int index = items(list).indexOf(item);
        if (index < 0) fail(item + " is not on " + items(list));
        list.setSelectedIndex(index, true);
        Field selectCommand = List.class.getDeclaredField("selCommand");
        selectCommand.setAccessible(true);
        display().commandAction((Command) selectCommand.get(list), list);
    }

    static ArrayList<String> items(List list) {
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) items.add(list.getString(i));
        return items;
    }

    /** The commands that the current screen offers. */
    static ArrayList<Command> screenCommands() {
        ArrayList<Command> commands = new ArrayList<Command>();
        Vector ui = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) commands.add(((CommandUI) ui.elementAt(i)).getCommand());
        return commands;
    }

    static ArrayList<String> commands() {
        ArrayList<String> labels = new ArrayList<String>();
        for (Command c : screenCommands()) labels.add(c.getLabel());
        return labels;
    }

    /** The user chooses the command with this label on the current screen. */
    static void command(String label) throws InterruptedException {
        for (Command c : screenCommands()) {
            if (c.getLabel().equals(label)) {
                display().commandAction(c, current());
                return;
            }
        }
        fail(label + " is not among " + commands());
    }
}
