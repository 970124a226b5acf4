/*
 * Stand-in for the phone's microphone and speaker (JSR-135 Manager). MicroEmulator's own Manager
 * answers null for every locator; this one stands before it on the classpath. The microphone
 * "hears" the sound file named by the system property capture.audio.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        String sound = System.getProperty("capture.audio");
        if (!"capture://audio".equals(locator) || sound == null || !new File(sound).isFile()) {
            throw new MediaException("cannot create player for " + locator + " (capture.audio=" + sound + ")");
        }
        return new StandInPlayer(new File(sound), null, "audio/amr");
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        return new StandInPlayer(null, stream, type);
    }
}
