/*
 * Stand-in for the phone's media players. With a sound file it is the microphone: its
 * RecordControl writes that file's bytes at commit. With a stream it is the speaker: there is none
 * here, so start only reads the stream through.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.microedition.media.control.RecordControl;

final class StandInPlayer implements Player, RecordControl {
    private final File sound;
    private final InputStream stream;
    private final String type;
    private OutputStream recordStream;
    private int state = UNREALIZED;

    StandInPlayer(File sound, InputStream stream, String type) {
        this.sound = sound;
        this.stream = stream;
        this.type = type;
    }

    public void realize() {
        if (this.state == UNREALIZED) this.state = REALIZED;
    }

    /**
     * Nothing is checked here, so a closed player becomes prefetched again, whereas a JSR-135
     * player throws IllegalStateException.
     */
    public void prefetch() {
        this.realize();
        this.state = PREFETCHED;
    }

    public void start() throws MediaException {
        this.prefetch();
        this.state = STARTED;
        if (this.stream != null) {
            try {
                while (this.stream.read() != -1) {
                }
            }
            catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
        }
    }

    public void stop() {
        if (this.state == STARTED) this.state = PREFETCHED;
    }

    public void deallocate() {
        this.stop();
    }

    public void close() {
        this.state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return this.state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return this.type;
    }

    public void setLoopCount(int count) {
    }

    /**
     * The listener is ignored, so no events such as END_OF_MEDIA ever arrive, unlike JSR-135
     * players.
     */
    public void addPlayerListener(PlayerListener playerListener) {
    }

    public void removePlayerListener(PlayerListener playerListener) {
    }

    public Control[] getControls() {
        return this.sound == null ? new Control[0] : new Control[] { this };
    }

    public Control getControl(String controlType) {
        return this.sound != null && "RecordControl".equals(controlType) ? this : null;
    }

    public void setRecordStream(OutputStream stream) {
        this.recordStream = stream;
    }

    public void startRecord() {
    }

    public void commit() throws IOException {
        this.recordStream.write(Files.readAllBytes(this.sound.toPath()));
    }
}
