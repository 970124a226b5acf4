/*
 * Stand-in for the music recognition server, which can't be reached from here. It answers the
 * app's three requests by path, whatever the host (the JVM's HTTP proxy setting sends them here),
 * and recognises a sample when its bytes equal those of a catalogue file "Artist - Title.amr".
 * Usage: java RecognitionServer PORT CATALOGUE_FOLDER (binds 127.0.0.1).
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class RecognitionServer implements HttpHandler {
    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

    private final File catalogue;
    private final Set<String> uids = new HashSet<String>();
    // the n-th accepted sample and the uid that sent it, requestId n
    private final List<byte[]> samples = new ArrayList<byte[]>();
    private final List<String> senders = new ArrayList<String>();

    private RecognitionServer(File catalogue) {
        this.catalogue = catalogue;
    }

    public static HttpServer start(int port, File catalogue) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new RecognitionServer(catalogue));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("recognition server stand-in on 127.0.0.1:" + args[0] + ", catalogue " + args[1]);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), LATIN1);
        String reply = null;
        int code = 200;
        if (path.endsWith("/orbit/RequestConfig1")) {
            String uid = "U" + (this.uids.size() + 1) + "-" + System.nanoTime();
            this.uids.add(uid);
            reply = "<config><uid>" + uid + "</uid></config>";
        }
        else if (path.endsWith("/orbit/DoRecognition1")) {
            reply = this.recognition(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (reply == null) code = 400;
        }
        else {
            reply = path.endsWith("/orbit/RequestResults1") ? this.results(body) : null;
            if (reply == null) code = 404;
        }
        byte[] bytes = (reply == null ? "" : reply).getBytes(LATIN1);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // multipart body: a request id, or null (400) for an unknown uid or a wrong sampleBytes
    private String recognition(String contentType, String body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return null;
        Map<String, String> parts = new HashMap<String, String>();
        for (String part : body.split("\r\n--" + contentType.substring(at + "boundary=".length()), -1)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            parts.put(name, part.substring(headersEnd + 4));
        }
        String deviceId = parts.get("deviceId");
        String sample = parts.get("sample");
        String sampleBytes = parts.get("sampleBytes");
        if (deviceId == null || !this.uids.contains(deviceId) || sample == null
                || sampleBytes == null || !sampleBytes.trim().equals("" + sample.length())) {
            return null;
        }
        this.samples.add(sample.getBytes(LATIN1));
        this.senders.add(deviceId);
        return "<response><requestId id=\"" + (this.samples.size() - 1) + "\"/></response>";
    }

    // form fields deviceId and requestId: the match, or null (404) for a pair never given out
    private String results(String body) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String field : body.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) fields.put(field.substring(0, eq), field.substring(eq + 1));
        }
        int requestId;
        try {
            requestId = Integer.parseInt(fields.get("requestId"));
        }
        catch (NumberFormatException e) {
            return null;
        }
        if (requestId < 0 || requestId >= this.samples.size()
                || !this.senders.get(requestId).equals(fields.get("deviceId"))) {
            return null;
        }
        File[] files = this.catalogue.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            int dash = name.indexOf(" - ");
            if (dash > 0 && name.endsWith(".amr")
                    && Arrays.equals(Files.readAllBytes(files[i].toPath()), this.samples.get(requestId))) {
                return "<tracks><track><ttitle>" + name.substring(dash + 3, name.length() - 4)
                        + "</ttitle><tartist>" + name.substring(0, dash) + "</tartist></track></tracks>";
            }
        }
        return "<tracks></tracks>";
    }
}
