import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/** J3 Recognise a file, J4 Record and recognise, against the recognition server stand-in. */
public class RecognitionTest {
    static final String HALF = "Quiet Band - Half Second.amr";

    @Before
    public void start() throws Exception {
        Phone.startApp();
        Files.copy(new File(Phone.CATALOGUE, HALF).toPath(), new File(Phone.STORAGE, "c/" + HALF).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Phone.waitFor("/");
    }

    /** The non-blank texts of the result form: the artist, then the title. */
    static java.util.List<String> result() throws Exception {
        Form form = (Form) Phone.waitFor("Результат:");
        ArrayList<String> texts = new ArrayList<String>();
        for (int i = 0; i < form.size(); i++) {
            // Blank StringItems are skipped, so a sample that matches nothing gives an empty list,
            // not blank entries.
            if (form.get(i) instanceof StringItem && ((StringItem) form.get(i)).getText().trim().length() > 0) {
                texts.add(((StringItem) form.get(i)).getText());
            }
        }
        return texts;
    }

    @Test
    public void chosenFileShowsArtistAndTitle() throws Exception {
        Phone.select("c/");
        List folder = (List) Phone.waitFor("/c/");
        Phone.select(HALF);
        assertEquals(Arrays.asList("Quiet Band", "Half Second"), result());
        Phone.command("Закрыть");
        assertSame(folder, Phone.waitFor("/c/"));
    }

    @Test
    public void sampleOutsideTheCatalogueShowsNoArtistOrTitle() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(Phone.STORAGE, "c/unknown.amr"));
        out.write("#!AMR\n|||".getBytes());
        out.close();
        Phone.select("c/");
        Phone.waitFor("/c/");
        Phone.select("unknown.amr");
        assertEquals(Collections.emptyList(), result());
    }

    @Test
    public void failedRequestShowsIOExceptionThenTheList() throws Exception {
        Phone.select("c/");
        List folder = (List) Phone.waitFor("/c/");
        System.setProperty("http.proxyPort", "" + Phone.freePort());
        try {
            Phone.select(HALF);
            Alert alert = (Alert) Phone.waitFor("IOException");
            assertFalse(alert.getString().trim().isEmpty());
        }
        finally {
            System.setProperty("http.proxyPort", "" + Phone.port);
        }
        Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
        assertSame(folder, Phone.waitFor("/c/"));
    }

    @Test
    public void progressAnimationPaintsEightFrames() throws Exception {
        // The canvas is made apart from any screen flow, and the test passes if the eight paints
        // throw nothing.
        Canvas progress = (Canvas) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
                .loadClass("AnimationCanvas").newInstance();
        Image screen = Image.createImage(progress.getWidth(), progress.getHeight());
        for (int i = 0; i < 8; i++) {
            progress.getClass().getMethod("paint", Graphics.class).invoke(progress, screen.getGraphics());
        }
    }

    @Test
    public void recordingIsRecognised() throws Exception {
        List list = (List) Phone.current();
        System.setProperty("capture.audio", new File(Phone.CATALOGUE, "Quiet Band - One Second.amr").getPath());
        Phone.command("Запись");
        // the command returns at once, and the list shows the recording state for the 5 s
        assertEquals(Arrays.asList("Запись..."), Phone.commands());
        assertEquals(Arrays.asList("Quiet Band", "One Second"), result());
        Phone.command("Закрыть");
        assertSame(list, Phone.waitFor("/"));
        assertEquals(Arrays.asList("Запись", "О программе", "Выход"), Phone.commands());
    }

    @Test
    public void recordingWithoutMicrophoneSoundShowsErrorThenTheList() throws Exception {
        List list = (List) Phone.current();
        System.setProperty("capture.audio", new File(Phone.HOME, "none.amr").getPath());
        Phone.command("Запись");
        Phone.waitFor("Ошибка");
        Phone.display().commandAction(Alert.DISMISS_COMMAND, Phone.current());
        assertSame(list, Phone.waitFor("/"));
        assertEquals(Arrays.asList("Запись", "О программе", "Выход"), Phone.commands());
    }
}
