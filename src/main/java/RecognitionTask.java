/*
 * Runs one song recognition against the Shazam orbit service on a background thread while an
 * animated canvas shows progress. A constructor takes either a file path or recorded bytes, shows
 * the canvas and starts the thread. run then fetches a config and scans it for a device uid,
 * builds a multipart body around the audio, posts it, pulls a request id from the reply, and asks
 * for results with the uid and that id. Title and artist go into a form; closing it, or any
 * IOException, returns to the browser list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Implements CommandListener only to handle the close command on the result form.
 */
public final class RecognitionTask implements Runnable, CommandListener {
    private FileBrowser browser;
    private String filePath;
    /**
     * Recorded sample, set exactly when filePath is null, since each constructor sets one of the
     * two and clears the other.
     */
    private byte[] audioData;
    /**
     * Created and started by a constructor before the thread runs; each request method calls
     * stopAnimation on it once its reply is read.
     */
    private AnimationCanvas progressCanvas;

    /**
     * Multipart separator made once per task; run writes it into the body and sendRecognition puts
     * it in the Content-Type header, so both must see the same value.
     */
    private String boundary;

    /**
     * One generator seeded from the clock and shared by every task, so tasks created in one
     * session get different boundaries.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    // команда закрытия формы с результатом
    private Command closeCommand = new Command("Закрыть", Command.BACK, 0);

    /**
     * Returns at once; the boundary and the canvas are set before the thread starts because run
     * writes the boundary into the body and the request methods call progressCanvas.stopAnimation.
     */
    public RecognitionTask(FileBrowser browser, String filePath) {
        this.browser = browser;
        this.filePath = filePath;
        audioData = null;
        // генерация строки-разделителя
        generateBoundary();
        // вывод формы с анимацией
        TrackId.display.setCurrent(this.progressCanvas = new AnimationCanvas());
        // запуск анимации
        this.progressCanvas.startAnimation();
        // запуск распознания
        new Thread(this).start();
    }
    /**
     * Same steps as the file constructor, but the sample comes from memory, so run skips the file
     * read.
     */
    public RecognitionTask(FileBrowser browser, byte[] audioData) {
        this.browser = browser;
        this.filePath = null;
        this.audioData = audioData;
        // генерация строки-разделителя
        generateBoundary();
        // вывод формы с анимацией
        TrackId.display.setCurrent(this.progressCanvas = new AnimationCanvas());
        // запуск анимации
        this.progressCanvas.startAnimation();
        // запуск распознания
        new Thread(this).start();
    }
    /**
     * All steps run in order on this thread; an IOException in any request skips the rest and ends
     * in the catch below.
     */
    public final void run() {
        try {
            // загрузка параметров сервиса Shazam
            byte[] config = fetchConfig();
            ByteArrayInputStream bais = new ByteArrayInputStream(config);
            int ch;
            boolean isOpenBracket = false;
            String tag = "";
            String text = "";
            String uid = "";
            // Tag scan. Text between '<' and '>' collects in tag, the rest in text, and each '>'
            // clears both. So for "<uid>abc</uid>" text holds "abc" when "/uid" closes. Line breaks
            // are dropped, and each byte becomes one char. If no </uid> is seen, uid stays empty.
            while ((ch = bais.read()) != -1) {
                if (ch == '\r' || ch == '\n') continue;
                if (ch == '<') {
                    isOpenBracket = true; continue;
                }
                if (ch == '>') {
                    isOpenBracket = false;
                    // The break keeps the first uid found; text here is whatever followed the last
                    // '>' before this closing tag.
                    if (tag.equals("/uid")) {
                        uid = text; break;
                    }
                    tag = "";
                    text = "";
                }
                else {
                    if (isOpenBracket) tag += (char)ch;
                    else text += (char)ch;
                }
            }
            // Both values are constants, sent unchanged in every recognition request.
            String tagDate = "2009-02-04T18:06:11";
            String serviceName = "cn=xxxx,cn=MotorolaIndia,cn=unknown,cn=MotoIdP,cn=services";

            // заполняем тело запроса для сервера
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Counts audio bytes only; it is sent after the sample as the sampleBytes field.
            int cntBytes = 0;
            // Each part is "--" plus the boundary, a Content-Disposition line, a blank line, then
            // the value and CRLF; the boundary must not occur inside any part, the audio included.
            baos.write(("--" + this.boundary + "\r\n").getBytes());
            baos.write("Content-Disposition: form-data; name=\"service\"\r\n".getBytes());
            baos.write("\r\n".getBytes());
            baos.write((serviceName + "\r\n").getBytes());
            baos.write(("--" + this.boundary + "\r\n").getBytes());
            baos.write("Content-Disposition: form-data; name=\"language\"\r\n".getBytes());
            baos.write("\r\n".getBytes());
            baos.write(("ru" + "\r\n").getBytes());
            baos.write(("--" + this.boundary + "\r\n").getBytes());
            baos.write("Content-Disposition: form-data; name=\"deviceId\"\r\n".getBytes());
            baos.write("\r\n".getBytes());
            baos.write((uid + "\r\n").getBytes());
            baos.write(("--" + this.boundary + "\r\n").getBytes());
            baos.write("Content-Disposition: form-data; name=\"tagDate\"\r\n".getBytes());
            baos.write("\r\n".getBytes());
            baos.write((tagDate + "\r\n").getBytes());
            baos.write(("--" + this.boundary + "\r\n").getBytes());
            // The sample part is marked as binary with a fixed filename, whichever source the
            // audio came from.
            baos.write("Content-Disposition: form-data; name=\"sample\"; filename=\"rome.amr\"\r\n".getBytes());
            baos.write("Content-Type: application/octet-stream\r\n".getBytes());
            baos.write("\r\n".getBytes());
            if (this.filePath != null) {
                // если источник данных для распознавания является файл,
                // то считываем из него аудио данные
                FileConnection FC = (FileConnection) Connector.open("file://" + this.filePath, Connector.READ);
                InputStream is = FC.openInputStream();
                // The whole file is held in memory as one array sized from fileSize, filled by as
                // many reads as it takes, then copied into the body.
                byte audio[] = new byte[(int) FC.fileSize()];
                // Example: a 12000-byte file gives cntBytes 12000, which is later written as the
                // text "12000".
                cntBytes += audio.length;
                // readFully keeps reading until the array is full and throws EOFException if the
                // stream ends first.
                new DataInputStream(is).readFully(audio);
                is.close();
                FC.close();
                baos.write(audio);
            }
            else {
                // если источник данных для распознавания не является файл,
                // то берем аудио данные непосредственно из переданного массива
                cntBytes += this.audioData.length;
                baos.write(this.audioData);
            }
            // This CRLF ends the binary part so the next boundary starts on its own line.
            baos.write("\r\n".getBytes());
            baos.write(("--" + this.boundary + "\r\n").getBytes());
            baos.write("Content-Disposition: form-data; name=\"sampleBytes\"\r\n".getBytes());
            baos.write("\r\n".getBytes());
            baos.write((cntBytes + "\r\n").getBytes());
            // The closing boundary carries a trailing "--", which marks the end of the multipart
            // body.
            baos.write(("--" + this.boundary + "--" + "\r\n").getBytes());
            baos.flush();
            baos.close();
            // распознавание
            byte[] response = sendRecognition(baos.toByteArray());
            // The id parsed here is sent back with the uid to fetch the result.
            String requestId = parseRequestId(response);
            // получение результата распознавания
            response = fetchResults(uid, requestId);
            // вывод результата
            showResults(response);
        }
        catch (IOException ex) {
            // The alert stays until dismissed, then the browser list is shown.
            Alert alert = new Alert("IOException");
            alert.setString(ex.getMessage() + "");
            alert.setTimeout(Alert.FOREVER);
            alert.setType(AlertType.ERROR);
            TrackId.display.setCurrent(alert, this.browser.getDisplayable());
        }
    }

    // генерация строки-разделителя
    private void generateBoundary() {
        // Each pass adds an uppercase letter, a lowercase letter and a digit, so the length goes
        // 0, 3, 6, 9, 12, 15, 18 and the boundary ends with 18 characters.
        this.boundary = "";
        // (nextInt() & 0xff) is 0 to 255; times 25 divided by 256 gives 0 to 24, e.g. 255*25/256 =
        // 24, which is 'Y'; the digit formula tops out at 255*9/256 = 8.
        while (this.boundary.length() < 16){
            // заглавная буква A-Y
            this.boundary += (char)('A' + (random.nextInt() & 0xff) * 25 / 256);
            // строчная буква a-y
            this.boundary += (char)('a' + (random.nextInt() & 0xff) * 25 / 256);
            // цифра 0-8
            this.boundary += (char)('0' + (random.nextInt() & 0xff) * 9 / 256);
        }
    }
    
    // загрузка параметров сервиса
    private byte[] fetchConfig() throws IOException {
        // GET request with fixed query values; the service value is percent-encoded, %3D for '='
        // and %2C for ','.
        String url = "http://orbit.shazam.com/orbit/RequestConfig1";
        url += "?deviceId=unknown";
        url += "&service=" + "cn%3DMotorolaIndia%2Ccn%3DConfig%2Ccn%3DMotoIdP%2Ccn%3Dservices";
        url += "&language=" + "ru";
        url += "&modelName=" + "unknown";
        url += "&appName=" + "MusicID";
        url += "&appVersion=" + "1.8.16";
        // буфер для сохранения полученных от сервера данных
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // инициализация HTTP соединения
        HttpConnection connection = null;
        InputStream ins = null;
        int res;
        try {
            // установка соединения
            connection = (HttpConnection)Connector.open(url);
            connection.setRequestProperty("User-Agent", "SonyEricssonK790i/R8BF Profile/MIDP-2.0 Configuration/CLDC-1.1");
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setRequestProperty("Host", "orbit.shazam.com");
            connection.setRequestMethod(HttpConnection.GET);
            // выполнение запроса
            res = connection.getResponseCode();
            // Any status other than 200 becomes an IOException, which run shows as an alert.
            if (res != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + res);
            }
            ins = connection.openInputStream();
            // сохранение полученных данных в буфер
            while ((res = ins.read()) != -1) baos.write(res);
            baos.flush();
            baos.close();
            ins.close();
            // закрытие соединения
            connection.close();
        }
        finally {
            // Releases the stream and connection when an exception skipped the closes above.
            if (ins != null) ins.close();
            if (connection != null) connection.close();
        }
        // Cancels the canvas timer, so repainting stops here; the later calls in sendRecognition
        // and fetchResults cancel an already cancelled timer, which has no further effect.
        progressCanvas.stopAnimation();
        return baos.toByteArray();
    }

    // отправка запроса на распознание
    private byte[] sendRecognition(byte[] buf) throws IOException {
        // POSTs the multipart body built in run and returns the raw reply bytes.
        String url = "http://orbit.shazam.com/orbit/DoRecognition1";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        HttpConnection connection = null;
        InputStream ins = null;
        OutputStream outs = null;
        int res;
        try {
            connection = (HttpConnection)Connector.open(url);
            connection.setRequestProperty("User-Agent", "ShazamROME/2.0 (SonyEricssonK790i/R8BF003; ru; ISO-8859-1) CLDC-1.1 MIDP-1.0 MIDP-2.0");
            connection.setRequestProperty("Content-Language", "ru");
            connection.setRequestProperty("Connection", "close");
            // This boundary has to match the one written into buf, or the parts cannot be split.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
            connection.setRequestProperty("Host", "orbit.shazam.com");
            connection.setRequestProperty("Transfer-Encoding", "chunked");
            connection.setRequestMethod(HttpConnection.POST);
            // The whole body is written before getResponseCode, which sends it and reads the
            // status.
            outs = connection.openOutputStream();
            outs.write(buf);
            res = connection.getResponseCode();
            if (res != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + res);
            }
            ins = connection.openInputStream();
            while ((res = ins.read()) != -1) {
                baos.write(res);
            }
            baos.flush();
            baos.close();
            ins.close();
            connection.close();
        }
        finally {
            if (outs != null) outs.close();
            if (ins != null) ins.close();
            if (connection != null) connection.close();
        }
        progressCanvas.stopAnimation();
        return baos.toByteArray();
    }
    /**
     * Returns the id value from the first tag that starts with requestId id=", or an empty string
     * if no such tag appears.
     */
    private static String parseRequestId(byte[] buf) {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        int ch;
        boolean isOpenBracket = false;
        String tag = "";
        String requestId = "";
        while ((ch = bais.read()) != -1) {
            if (ch == '\r' || ch == '\n') continue;
            if (ch == '<') {
                isOpenBracket = true;
                // Resetting tag at each '<' keeps only the current tag's text; text between tags
                // is never collected.
                tag = "";
                continue;
            }
            if (ch == '>') {
                isOpenBracket = false;
                String prefix = "requestId id=\"";
                if (tag.startsWith(prefix)) {
                    String afterPrefix = tag.substring(prefix.length());
                    // Example: <requestId id="42"/> leaves tag as requestId id="42"/ and yields
                    // 42; a closing quote inside the same tag is expected.
                    requestId = afterPrefix.substring(0, afterPrefix.indexOf('\"'));
                    break;
                }
            }
            else {
                if (isOpenBracket) tag += (char)ch;
            }
        }
        return requestId;
    }
    /**
     * Sends the uid and request id as a form-encoded POST and returns the reply that holds the
     * track data.
     */
    private byte[] fetchResults(String deviceId, String requestId) throws IOException {
        String url = "http://orbit.shazam.com/orbit/RequestResults1";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        HttpConnection connection = null;
        InputStream ins = null;
        OutputStream outs = null;
        int res;
        try {
            // Values are joined as they are, without URL encoding.
            String content = "language=ru&service=cn=xxxx,cn=MotorolaIndia,cn=unknown,cn=MotoIdP,cn=services&deviceId=" + deviceId + "&requestId=" + requestId;
            byte body[] = content.getBytes();
            connection = (HttpConnection)Connector.open(url);
            connection.setRequestProperty("User-Agent", "ShazamROME/2.0 (SonyEricssonK790i/R8BF003; ru; ISO-8859-1) CLDC-1.1 MIDP-1.0 MIDP-2.0");
            connection.setRequestProperty("Content-Language", "ru");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is the byte count of body, not the character count of content.
            connection.setRequestProperty("Content-Length", "" + body.length);
            connection.setRequestProperty("Host", "orbit.shazam.com");
            connection.setRequestMethod(HttpConnection.POST);
            outs = connection.openOutputStream();
            outs.write(body);
            res = connection.getResponseCode();
            if (res != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + res);
            }
            ins = connection.openInputStream();
            while ((res = ins.read()) != -1) {
                baos.write(res);
            }
            baos.flush();
            baos.close();
            ins.close();
            connection.close();
        }
        finally {
            if (outs != null) outs.close();
            if (ins != null) ins.close();
            if (connection != null) connection.close();
        }
        progressCanvas.stopAnimation();
        return baos.toByteArray();
    }
    /**
     * Uses the same tag scan as run but never stops early, so the last ttitle and tartist elements
     * win; a missing element leaves an empty string.
     */
    private void showResults(byte[] buf) {
        String trackTitle = "", trackArtist = "";
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        int ch;
        boolean isOpenBracket = false;
        String tag = "";
        String text = "";
        while ((ch = bais.read()) != -1) {
            if (ch == '\r' || ch == '\n') continue;
            if (ch == '<') {
                isOpenBracket = true; continue;
            }
            if (ch == '>') {
                isOpenBracket = false;
                // Example: <ttitle>Song</ttitle> leaves text as Song when /ttitle closes, so
                // trackTitle becomes Song.
                if (tag.equals("/ttitle")) {
                    trackTitle = text;
                }
                else if (tag.equals("/tartist")) {
                    trackArtist = text;
                }
                tag = "";
                text = "";
            }
            else {
                if (isOpenBracket) tag += (char)ch;
                else text += (char)ch;
            }
        }
        // загрузка пиктограмм для оформления результирующей формы
        Image artistIcon = null;
        Image trackIcon = null;
        // A failed load is ignored and leaves that icon null.
        try {
            artistIcon = Image.createImage("/artist_icon.png");
            trackIcon = Image.createImage("/track_icon.png");
        }
        catch (java.io.IOException e) {}
        // заполнение результирующей формы
        Form form = new Form("Результат:");
        form.addCommand(this.closeCommand);
        form.setCommandListener(this);
        form.append(artistIcon); form.append("\r\n");
        form.append(trackArtist); form.append("\r\n");
        form.append(trackIcon); form.append("\r\n");
        form.append(trackTitle);
        // вывод формы с результатом распознавания
        TrackId.display.setCurrent(form);
    }

    /**
     * Only closeCommand is added to the result form, so no other command reaches here.
     */
    public final void commandAction(Command c, Displayable d) {
        // при нажатии на "Закрыть" закрываем результирующую форму и
        // возвращаемся к файловому браузеру
        if (c == this.closeCommand) {
            TrackId.display.setCurrent(this.browser.getDisplayable());
        }
    }
}
