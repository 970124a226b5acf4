/*
 * Stand-in for the JSR-135 interface javax.microedition.media.control.RecordControl, which no
 * served package has. Only the members that FileBrowser calls.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;
}
