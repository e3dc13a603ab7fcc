// Stand-in for the vendor's web site (version.php, the APKs, parts.php, support.php and the report address), served from one folder.
package ru.welleza.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves one folder the way the launcher's UpdateChecker, UpdateInstaller, PartsChecker,
 * SupportLink and SupportReport expect their servers to answer.
 *
 * <pre>
 * catalog.txt  one APK a line: file | package | device | release | version_code | version_name | notes
 *              ('#' starts a comment; device "*" fits every device; version_name defaults to release)
 * *.apk        the files the catalogue names; size and sha256 are read from them on each request
 * support.txt  key=value lines: chat, chat_start, help, privacy (and otpravka to send reports elsewhere)
 * reports/     written here: one &lt;ticket&gt;.json per report received
 *
 * GET  .../version.php?device=D&amp;have=R&amp;code=N&amp;build=B  newest launcher APK for device D, or {"status":"none"}
 * GET  .../apk/&lt;file&gt;                                  the APK itself
 * GET  .../parts.php?line=L                             newest APK of every other package
 * GET  .../support.php                                  the support links, or {"status":"none"} without a chat
 * POST .../report.php                                   {"nomer":"N"}; 429 {"wait":S} when reports come too often
 *
 * java stubs/vendor-site/ru/welleza/stub/VendorSite.java --port 8080 --dir FOLDER
 *      [--host 127.0.0.1] [--app ru.welleza.launcher] [--gap 60]
 * </pre>
 */
public final class VendorSite {

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File dir;
    private final String app;
    private final int gapSeconds;
    /** Time of the last accepted report by client address. */
    private final Map<String, Long> lastReport = new HashMap<>();

    private VendorSite(String host, int port, File dir, String app, int gapSeconds) throws IOException {
        this.dir = dir;
        this.app = app;
        this.gapSeconds = gapSeconds;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static VendorSite start(int port, File dir) throws IOException {
        return new VendorSite("127.0.0.1", port, dir, "ru.welleza.launcher", 60);
    }

    public static VendorSite start(String host, int port, File dir, String app, int gapSeconds) throws IOException {
        return new VendorSite(host, port, dir, app, gapSeconds);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Address of [path] on this server, e.g. url("version.php"). */
    public String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        File dir = new File(opt.getOrDefault("--dir", "."));
        VendorSite site = start(opt.getOrDefault("--host", "127.0.0.1"),
                Integer.parseInt(opt.getOrDefault("--port", "8080")), dir,
                opt.getOrDefault("--app", "ru.welleza.launcher"),
                Integer.parseInt(opt.getOrDefault("--gap", "60")));
        System.out.println("Serving " + dir.getAbsolutePath() + " at http://"
                + opt.getOrDefault("--host", "127.0.0.1") + ":" + site.port() + "/version.php");
    }

    // ------------------------------------------------------------------ requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.contains("/apk/")) sendApk(ex, name);
            else if (name.equals("version.php")) sendJson(ex, 200, version(ex, q));
            else if (name.equals("parts.php")) sendJson(ex, 200, parts(ex, q));
            else if (name.equals("support.php")) sendJson(ex, 200, support(ex));
            else if (name.equals("report.php") && ex.getRequestMethod().equals("POST")) report(ex);
            else sendJson(ex, 404, "{\"error\":\"not_found\"}");
        } catch (Exception e) {
            sendJson(ex, 500, "{\"error\":" + q(e.toString()) + "}");
        } finally {
            ex.close();
        }
    }

    private String version(HttpExchange ex, Map<String, String> q) throws Exception {
        String device = q.getOrDefault("device", "");
        Entry best = null;
        for (Entry e : catalog()) {
            if (!e.pkg.equals(app) || !(e.device.equals("*") || e.device.equals(device))) continue;
            if (best == null || e.code > best.code) best = e;
        }
        if (best == null) return "{\"status\":\"none\"}";
        return "{\"status\":\"ok\",\"device\":" + q(device) + ",\"build\":" + q(q.getOrDefault("build", "full"))
                + "," + fields(ex, best) + "}";
    }

    private String parts(HttpExchange ex, Map<String, String> q) throws Exception {
        Map<String, Entry> newest = new LinkedHashMap<>();
        for (Entry e : catalog()) {
            if (e.pkg.equals(app)) continue;
            Entry had = newest.get(e.pkg);
            if (had == null || e.code > had.code) newest.put(e.pkg, e);
        }
        StringBuilder sb = new StringBuilder("{\"line\":" + q(q.getOrDefault("line", "full")) + ",\"parts\":[");
        String sep = "";
        for (Entry e : newest.values()) {
            sb.append(sep).append('{').append(fields(ex, e)).append('}');
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    private String support(HttpExchange ex) throws IOException {
        Properties p = new Properties();
        File f = new File(dir, "support.txt");
        if (f.isFile()) {
            try (var r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) { p.load(r); }
        }
        String chat = p.getProperty("chat", "").trim();
        if (chat.isEmpty()) return "{\"status\":\"none\"}";
        return "{\"status\":\"ok\",\"chat\":" + q(chat)
                + ",\"chat_start\":" + q(p.getProperty("chat_start", "").trim())
                + ",\"help\":" + q(p.getProperty("help", "").trim())
                + ",\"privacy\":" + q(p.getProperty("privacy", "").trim())
                + ",\"otpravka\":" + q(p.getProperty("otpravka", base(ex) + "/report.php").trim()) + "}";
    }

    private void report(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        if (!body.startsWith("{")) { sendJson(ex, 400, "{\"error\":\"no_report\"}"); return; }
        String who = ex.getRemoteAddress().getAddress().getHostAddress();
        File reports = new File(dir, "reports");
        String ticket;
        synchronized (lastReport) {
            long now = System.currentTimeMillis();
            Long last = lastReport.get(who);
            if (last != null && now - last < gapSeconds * 1000L) {
                long wait = (gapSeconds * 1000L - (now - last) + 999) / 1000;
                sendJson(ex, 429, "{\"wait\":" + wait + "}");
                return;
            }
            reports.mkdirs();
            int n = 0;
            File[] old = reports.listFiles();
            if (old != null) for (File f : old) {
                String s = f.getName().replace(".json", "");
                if (s.matches("\\d+")) n = Math.max(n, Integer.parseInt(s));
            }
            ticket = String.valueOf(n + 1);
            Files.writeString(new File(reports, ticket + ".json").toPath(), body, StandardCharsets.UTF_8);
            lastReport.put(who, now);
        }
        sendJson(ex, 200, "{\"nomer\":" + q(ticket) + "}");
    }

    private void sendApk(HttpExchange ex, String name) throws IOException {
        File f = new File(dir, name);
        if (name.isEmpty() || name.startsWith(".") || !name.endsWith(".apk") || !f.isFile()) {
            sendJson(ex, 404, "{\"error\":\"no_file\"}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) { Files.copy(f.toPath(), out); }
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    // ------------------------------------------------------------------ catalogue

    private static final class Entry {
        String file, pkg, device, release, name, notes;
        int code;
    }

    private List<Entry> catalog() throws IOException {
        List<Entry> out = new ArrayList<>();
        File f = new File(dir, "catalog.txt");
        if (!f.isFile()) return out;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] c = line.split("\\|", 7);
            if (c.length < 5) continue;
            Entry e = new Entry();
            e.file = c[0].trim();
            e.pkg = c[1].trim();
            e.device = c[2].trim();
            e.release = c[3].trim();
            try { e.code = Integer.parseInt(c[4].trim()); } catch (NumberFormatException bad) { continue; }
            e.name = c.length > 5 && !c[5].isBlank() ? c[5].trim() : e.release;
            e.notes = c.length > 6 ? c[6].trim() : "";
            if (new File(dir, e.file).isFile()) out.add(e);
        }
        return out;
    }

    /** The APK's own fields; size, sha256 and date come from the file. */
    private String fields(HttpExchange ex, Entry e) throws Exception {
        File f = new File(dir, e.file);
        return "\"package\":" + q(e.pkg) + ",\"release\":" + q(e.release) + ",\"version_code\":" + e.code
                + ",\"version_name\":" + q(e.name) + ",\"url\":" + q(base(ex) + "/apk/" + e.file)
                + ",\"size\":" + f.length() + ",\"sha256\":" + q(sha256(f))
                + ",\"published\":" + q(new SimpleDateFormat("yyyy-MM-dd").format(new Date(f.lastModified())))
                + ",\"notes\":" + q(e.notes);
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isBlank() ? "127.0.0.1:" + port() : host);
    }

    private static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(f.toPath())) {
            byte[] buf = new byte[64 * 1024];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) out.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** JSON string literal. */
    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
