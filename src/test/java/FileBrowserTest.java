/*
 * Drives the app's file browser through the emulated phone. Each test restarts the MIDlet, makes
 * folders and files under the storage roots, chooses list items by their text and waits for
 * screens by their title. One test walks into c/music and back to the roots, and the other deletes
 * a folder after its parent is listed, to reach the error path.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J2 Browse. */
public class FileBrowserTest {

    @Before
    public void start() throws Exception {
        Phone.startApp();
    }

    @Test
    public void browsesDownToAmrFilesAndBackToRoots() throws Exception {
        File music = new File(Phone.STORAGE, "c/music");
        new File(music, "sub").mkdirs();
        for (String name : new String[] {"a.amr", "B.AMR", "notes.txt"}) {
            new FileOutputStream(new File(music, name)).close();
        }
        Phone.waitFor("/");
        Phone.select("c/");
        Phone.waitFor("/c/");
        Phone.select("music/");
        java.util.List<String> items = Phone.items((List) Phone.waitFor("/c/music/"));
        assertEquals("../", items.get(0));
        assertEquals(new HashSet<String>(Arrays.asList("sub/", "a.amr", "B.AMR")), new HashSet<String>(items.subList(1, items.size())));
        Phone.select("../");
        Phone.waitFor("/c/");
        Phone.select("../");
        assertFalse(Phone.items((List) Phone.waitFor("/")).contains("../"));
    }

    @Test
    public void folderThatCannotBeListedShowsErrorAndWayBack() throws Exception {
        File gone = new File(Phone.STORAGE, "e/gone");
        gone.mkdirs();
        Phone.waitFor("/");
        Phone.select("e/");
        Phone.waitFor("/e/");
        // Deleted after /e/ is listed, so gone/ is still on the list but cannot be listed once
        // chosen.
        gone.delete();
        Phone.select("gone/");
        Phone.waitFor("Ошибка");
        Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
        assertEquals(Arrays.asList("../"), Phone.items((List) Phone.waitFor("/e/gone/")));
        Phone.select("../");
        Phone.waitFor("/e/");
    }
}
