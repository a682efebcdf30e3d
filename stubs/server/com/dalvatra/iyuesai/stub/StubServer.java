/*
 * Stand-in for the app's servers (content, passport, captcha, image, upload, form, version, pay).
 * One plain HTTP server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 on a free port. The app
 * reaches it as its HTTP proxy (useAsProxy), so every absolute URL it uses arrives here. A request is
 * answered by the last segment of its path: a reply put in code (reply/answer), else the file of that
 * name in the data folder, else, for a multipart upload with a file, the envelope whose data.url is the
 * stored path (what UploadUtil reads), else the empty envelope {"code":200,"error":false,"messages":{"data":{}}}.
 * A purchase (CreateGamePhotoOrder.json) is answered unpaid, an error reply, whatever the data folder holds;
 * only a reply put in code lets it pass.
 * Image paths answer a small placeholder PNG. Each request is printed and recorded for tests.
 */
package com.dalvatra.iyuesai.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubServer {

    public static final String EMPTY_REPLY = "{\"code\":200,\"error\":false,\"messages\":{\"data\":{}}}";
    public static final String UNPAID_REPLY = "{\"code\":402,\"error\":true,\"messages\":{\"error\":{\"code\":\"unpaid\"}}}";

    /** One part of a multipart body. */
    public static class Part {
        public final String name, fileName, contentType;
        public final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name; this.fileName = fileName; this.contentType = contentType; this.data = data;
        }

        public String text() { return new String(data, StandardCharsets.UTF_8); }

        @Override public String toString() {
            return fileName == null ? name + "=" + text() : name + " (file " + fileName + ", " + data.length + " bytes)";
        }
    }

    /** One request as the server saw it. */
    public static class Request {
        public final String method, url, path, segment, contentType;
        public final Map<String, String> query, form;
        public final List<Part> parts;
        public final byte[] body;

        Request(String method, String url, String path, String contentType, byte[] body) {
            this.method = method; this.url = url; this.path = path; this.contentType = contentType; this.body = body;
            int slash = path.lastIndexOf('/');
            this.segment = slash < 0 ? path : path.substring(slash + 1);
            int q = url.indexOf('?');
            this.query = parseForm(q < 0 ? "" : url.substring(q + 1));
            String ct = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
            this.form = ct.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(new String(body, StandardCharsets.UTF_8)) : Collections.<String, String>emptyMap();
            this.parts = ct.startsWith("multipart/") ? parseMultipart(contentType, body) : Collections.<Part>emptyList();
        }

        /** A query or form field, else a multipart text field, else null. */
        public String param(String name) {
            if (form.containsKey(name)) return form.get(name);
            if (query.containsKey(name)) return query.get(name);
            Part p = part(name);
            return p == null ? null : p.text();
        }

        public Part part(String name) {
            for (Part p : parts) if (p.name.equals(name)) return p;
            return null;
        }

        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder(method).append(' ').append(url);
            if (!form.isEmpty()) sb.append("\n    form: ").append(form);
            for (Part p : parts) sb.append("\n    part: ").append(p);
            return sb.toString();
        }
    }

    private static final byte[] PNG = placeholderPng();

    private final HttpServer mServer;
    private final File mDataDir;
    private final List<Request> mRequests = new CopyOnWriteArrayList<Request>();
    private final Map<String, Function<Request, String>> mReplies = new ConcurrentHashMap<String, Function<Request, String>>();
    private final List<String> mImagePrefixes = new CopyOnWriteArrayList<String>();
    private volatile PrintStream mLog = System.out;
    private final AtomicInteger mUploads = new AtomicInteger();

    private StubServer(File dataDir) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        mServer.start();
    }

    /** Starts a server on a free port of 127.0.0.1; dataDir (may be null) holds reply files named by segment. */
    public static StubServer start(File dataDir) throws IOException {
        return new StubServer(dataDir);
    }

    public int port() { return mServer.getAddress().getPort(); }

    public void stop() { mServer.stop(0); }

    /** Points the JVM's HTTP proxy settings at this server. */
    public StubServer useAsProxy() {
        useAsProxy(port());
        return this;
    }

    /** Points the JVM's HTTP proxy settings at 127.0.0.1:port; only loopback names go direct. */
    public static void useAsProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
    }

    /** Sets a fixed reply for a path segment, e.g. reply("login.do", "{...}"). */
    public void reply(String segment, String json) { mReplies.put(segment, r -> json); }

    /** Sets a reply computed from the request, for endpoints with several forms (e.g. verify.do). */
    public void answer(String segment, Function<Request, String> fn) { mReplies.put(segment, fn); }

    /** Drops the replies set in code. */
    public void clearReplies() { mReplies.clear(); }

    /** URLs starting with this prefix answer the placeholder PNG whatever their extension. */
    public void addImagePrefix(String prefix) { mImagePrefixes.add(prefix); }

    /** Where requests are printed; null prints nothing. */
    public void setLog(PrintStream out) { mLog = out; }

    public List<Request> requests() { return new ArrayList<Request>(mRequests); }

    /** The requests whose path ends in this segment. */
    public List<Request> requests(String segment) {
        List<Request> list = new ArrayList<Request>();
        for (Request r : mRequests) if (r.segment.equals(segment)) list.add(r);
        return list;
    }

    /** The latest request whose path ends in this segment, or null. */
    public Request last(String segment) {
        List<Request> list = requests(segment);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public void clear() { mRequests.clear(); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String url = uri.toString();
            if (uri.getScheme() == null) { // a direct request, not through the proxy
                String host = ex.getRequestHeaders().getFirst("Host");
                url = "http://" + (host == null ? "127.0.0.1:" + port() : host) + url;
            }
            String path = uri.getPath() == null ? "" : uri.getPath();
            Request req = new Request(ex.getRequestMethod(), url, path,
                    ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
            mRequests.add(req);
            PrintStream log = mLog;
            if (log != null) log.println("[stub-server] " + req);

            byte[] out;
            String type;
            if (isImage(req)) {
                out = PNG;
                type = "image/png";
            } else {
                out = replyFor(req).getBytes(StandardCharsets.UTF_8);
                type = req.segment.endsWith(".html") || req.segment.endsWith(".shtml")
                        ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private boolean isImage(Request req) {
        String p = req.path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".gif")) return true;
        for (String prefix : mImagePrefixes) if (req.url.startsWith(prefix)) return true;
        return false;
    }

    private String replyFor(Request req) throws IOException {
        Function<Request, String> fn = mReplies.get(req.segment);
        if (fn != null) return fn.apply(req);
        if (req.segment.equals("CreateGamePhotoOrder.json")) return UNPAID_REPLY;
        if (mDataDir != null && !req.segment.isEmpty()) {
            File f = new File(mDataDir, req.segment);
            if (f.isFile()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        for (Part p : req.parts) {
            if (p.fileName != null) {
                String url = "upload/" + mUploads.incrementAndGet() + "_" + p.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                return "{\"code\":200,\"error\":false,\"messages\":{\"data\":{\"url\":\"" + url + "\"}}}";
            }
        }
        return EMPTY_REPLY;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) { // a bare '%' the app did not encode
            return s;
        }
    }

    static List<Part> parseMultipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<Part>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2 >= headEnd + 4 ? next - 2 : headEnd + 4; // drop the CRLF before the delimiter
            byte[] data = new byte[dataEnd - headEnd - 4];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            String name = headerParam(head, "name"), file = headerParam(head, "filename"), type = null;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) type = line.substring(13).trim();
            }
            parts.add(new Part(name == null ? "" : name, file, type, data));
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String head, String key) {
        for (String line : head.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
            for (String item : line.split(";")) {
                item = item.trim();
                if (item.startsWith(key + "=")) return item.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A 16x16 grey PNG, written by hand (no AWT inside the Android sandbox). */
    private static byte[] placeholderPng() {
        int w = 16, h = 16;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = y * (1 + w * 3) + 1 + x * 3;
                raw[o] = raw[o + 1] = raw[o + 2] = (byte) 0xC0;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[1024];
        int zlen = d.deflate(buf);
        d.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        byte[] z = new byte[zlen];
        System.arraycopy(buf, 0, z, 0, zlen);
        chunk(png, "IDAT", z);
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24); out.write(v >>> 16); out.write(v >>> 8); out.write(v);
    }
}
