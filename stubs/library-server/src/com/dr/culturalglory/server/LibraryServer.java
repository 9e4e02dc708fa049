/*
 * Replacement for the library's back end, which can't be had here: the HTTP side. It listens on
 * 127.0.0.1 (port 18080 by default, the address strings.xml points the app at), turns each request
 * into a Params object (query string, url-encoded form body, multipart fields and files) and hands
 * it to Library, which holds the state and the rules. It also serves the version document, stored
 * header images, and a generated solid-colour image for each .jpg/.png that the data names (notice
 * logos, <img> sources in notice texts); any other picture is missing (404).
 */
package com.dr.culturalglory.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class LibraryServer {

    public static final int DEFAULT_PORT = 18080;
    static final String DEFAULT_DATA = "stubs/library-server/data.json";
    /** Largest request body accepted (the app allows videos up to 50 MB). */
    static final int MAX_BODY = 60 * 1024 * 1024;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Library library;
    private final Path dataFile;
    private final Map<String, byte[]> generated = new ConcurrentHashMap<>();

    private LibraryServer(int port, Library library, Path dataFile) throws IOException {
        this.library = library;
        this.dataFile = dataFile;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        Path data = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if ((a.equals("--port") || a.equals("--data")) && i + 1 < args.length) {
                String v = args[++i];
                if (a.equals("--port")) port = Integer.parseInt(v); else data = Paths.get(v);
            } else {
                System.err.println("用法: LibraryServer [--port N] [--data FILE]   (默认端口 " + DEFAULT_PORT
                        + ", 默认数据 " + DEFAULT_DATA + ")");
                System.exit(a.equals("--help") || a.equals("-h") ? 0 : 2);
            }
        }
        LibraryServer server = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("图书馆服务替身已启动: " + server.baseUrl() + "  数据文件: " + server.dataFile);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port); dataFile null finds the shipped data. */
    public static LibraryServer start(int port, Path dataFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Path file = dataFile != null ? dataFile : locateData();
        return new LibraryServer(port, Library.load(file), file);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The working dir's stubs/library-server/data.json or data.json, else next to the compiled classes. */
    static Path locateData() throws IOException {
        for (String c : new String[]{DEFAULT_DATA, "data.json"}) {
            Path p = Paths.get(c);
            if (Files.isRegularFile(p)) return p;
        }
        URL res = LibraryServer.class.getResource("/data.json");
        if (res != null && "file".equals(res.getProtocol())) return toPath(res);
        URL code = LibraryServer.class.getProtectionDomain().getCodeSource().getLocation();
        for (Path dir = toPath(code); dir != null; dir = dir.getParent()) {
            for (Path p : new Path[]{dir.resolve(DEFAULT_DATA), dir.resolve("data.json")}) {
                if (Files.isRegularFile(p)) return p;
            }
        }
        throw new IOException("找不到数据文件 " + DEFAULT_DATA + "，请用 --data 指定");
    }

    private static Path toPath(URL url) throws IOException {
        try {
            return Paths.get(url.toURI()).toAbsolutePath();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase(Locale.ROOT);
            if (path.equals("/version.json")) {
                send(ex, 200, "application/json; charset=utf-8", library.versionJson().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/headerimage/")) {
                sendStored(ex, library.headerImage(path.substring("/headerimage/".length())), "image/jpeg");
            } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")) {
                boolean png = lower.endsWith(".png");
                byte[] img = library.namesPicture(path) ? generated.computeIfAbsent(path, p -> solidImage(p, png)) : null;
                sendStored(ex, img, png ? "image/png" : "image/jpeg");
            } else {
                Object reply = library.call(path.startsWith("/") ? path.substring(1) : path, Params.read(ex));
                int status = reply == null ? 404 : 200;
                if (reply == null) reply = Library.fail("接口不存在: " + path);
                send(ex, status, "application/json; charset=utf-8", Library.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            byte[] body = Library.GSON.toJson(Library.fail("服务器内部错误: " + e)).getBytes(StandardCharsets.UTF_8);
            send(ex, 500, "application/json; charset=utf-8", body);
        } finally {
            ex.close();
        }
    }

    private static void sendStored(HttpExchange ex, byte[] bytes, String type) throws IOException {
        if (bytes == null) {
            send(ex, 404, "text/plain; charset=utf-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, type, bytes);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** A 320x180 image in one colour taken from the path, so each logo looks different but stable. */
    static byte[] solidImage(String path, boolean png) {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        float hue = (path.hashCode() & 0xffff) / 65536f;
        int rgb = Color.HSBtoRGB(hue, 0.45f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, png ? "png" : "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** One uploaded file of a multipart request. */
    static final class Upload {
        final String fileName;
        final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** Request parameters: query string, form fields and multipart text fields, plus uploaded files. */
    static final class Params {
        final Map<String, String> values = new LinkedHashMap<>();
        final Map<String, Upload> files = new HashMap<>();

        static Params read(HttpExchange ex) throws IOException {
            Params p = new Params();
            p.parseUrlEncoded(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readBody(ex.getRequestBody());
            if (type != null && body.length > 0) {
                String t = type.toLowerCase(Locale.ROOT);
                if (t.startsWith("application/x-www-form-urlencoded")) {
                    p.parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
                } else if (t.startsWith("multipart/")) {
                    int b = t.indexOf("boundary=");
                    if (b >= 0) p.parseMultipart(body, type.substring(b + 9).replace("\"", "").split(";")[0].trim());
                }
            }
            return p;
        }

        private static byte[] readBody(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                if (out.size() + n > MAX_BODY) throw new IOException("请求体超过 " + MAX_BODY + " 字节");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }

        private void parseUrlEncoded(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the delimiter
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headEnd < 0 || next < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataEnd = Math.max(headEnd + 4, next - 2); // CRLF before the next delimiter
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, dataEnd);
                String name = headerParam(head, "name");
                String fileName = headerParam(head, "filename");
                if (name != null) {
                    if (fileName != null) files.put(name, new Upload(fileName, data));
                    else values.put(name, new String(data, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String headerParam(String head, String key) {
            for (String line : head.split("\r\n")) {
                if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) continue;
                for (String part : line.split(";")) {
                    String t = part.trim();
                    if (t.startsWith(key + "=")) return t.substring(key.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) continue outer;
                }
                return i;
            }
            return -1;
        }

        /** The value, or null when absent. */
        String get(String name) {
            return values.get(name);
        }

        /** The value trimmed, "" when absent. */
        String opt(String name) {
            String v = values.get(name);
            return v == null ? "" : v.trim();
        }

        /** A non-empty value, or a refusal naming the missing parameter. */
        String req(String name) {
            String v = opt(name);
            if (v.isEmpty()) throw new Library.Refusal("缺少参数: " + name);
            return v;
        }

        int integer(String name) {
            try {
                return Integer.parseInt(req(name));
            } catch (NumberFormatException e) {
                throw new Library.Refusal("参数格式错误: " + name);
            }
        }

        long longValue(String name, long absent) {
            String v = opt(name);
            if (v.isEmpty()) return absent;
            try {
                return Long.parseLong(v);
            } catch (NumberFormatException e) {
                throw new Library.Refusal("参数格式错误: " + name);
            }
        }

        boolean bool(String name) {
            String v = req(name);
            if (!v.equals("true") && !v.equals("false")) throw new Library.Refusal("参数格式错误: " + name);
            return Boolean.parseBoolean(v);
        }
    }
}
