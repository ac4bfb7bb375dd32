/*
 * Stand-in for Google Drive and the user's Google Apps Script, which can't be reached here.
 * JDK only, in memory. Any path outside the Drive API is the Apps Script's token address: a GET
 * with the right key= gets {"token": …}, another key a JSON without a token. The Drive v3 calls
 * that Drive, DriveUploadStream and DriveDownloadStream make: files listing (the q forms that
 * Drive writes, newest first, pageSize and pageToken), folder creation, resumable uploads
 * (Location; PUTs with Content-Range; 308 with Range while open; 200 with {"id"} at the end;
 * status queries) and download with alt=media and Range. Each API call needs a Bearer token that
 * this server handed out (401 without). Runs alone as `java stubs/DriveStub.java PORT KEY`.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveStub {
    private static final Pattern CLAUSE =
        Pattern.compile("(name|mimeType) = '((?:[^'\\\\]|\\\\.)*)'|'((?:[^'\\\\]|\\\\.)*)' in parents");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\*|(\\d+)-\\d+)/(\\*|\\d+)");
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private static class DriveItem { String id, name, mime, parent, created; byte[] data; }
    private static class Upload { String name, mime, parent, fileId; final ByteArrayOutputStream got = new ByteArrayOutputStream(); }

    private final String key;
    private final HttpServer server;
    private final Set<String> tokens = new HashSet<>();
    private final List<DriveItem> items = new ArrayList<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private long lastCreated;
    private int seq;

    public DriveStub(int port, String key) throws IOException {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        DriveStub stub = new DriveStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("Drive stand-in at " + stub.url() + ", token address " + stub.url() + "/exec");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] raw = ex.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        if (!path.startsWith("/drive/v3/") && !path.startsWith("/upload/drive/v3/")) {
            String token = UUID.randomUUID().toString();
            if (key.equals(q.get("key"))) tokens.add(token);
            send(ex, 200, key.equals(q.get("key")) ? "{\"token\":\"" + token + "\"}" : "{\"error\":\"key refused\"}");
        } else if (q.containsKey("upload_id")) {
            chunk(ex, uploads.get(q.get("upload_id")), raw);
        } else if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
            send(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
        } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
            Upload u = new Upload();
            u.name = field(body, "name");
            u.mime = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            u.parent = parent(body);
            String id = "u" + (++seq);
            uploads.put(id, u);
            ex.getResponseHeaders().set("Location", url() + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            send(ex, 200, "");
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            send(ex, 200, "{\"id\":\"" + add(field(body, "name"), field(body, "mimeType"), parent(body), new byte[0]).id + "\"}");
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(ex, q);
        } else if (path.startsWith("/drive/v3/files/") && "media".equals(q.get("alt"))) {
            download(ex, path.substring("/drive/v3/files/".length()));
        } else {
            send(ex, 404, "{\"error\":{\"code\":404}}");
        }
    }

    private void chunk(HttpExchange ex, Upload u, byte[] data) throws IOException {
        if (u == null) { send(ex, 404, "{\"error\":{\"code\":404}}"); return; }
        Matcher m = CONTENT_RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Range")));
        if (!m.matches()) { send(ex, 400, "{\"error\":{\"code\":400}}"); return; }
        if (u.fileId == null) {
            // Bytes before what was already received are dropped; a chunk that starts past it is not taken.
            long have = u.got.size();
            if (m.group(2) != null && Long.parseLong(m.group(2)) <= have) {
                int skip = (int) (have - Long.parseLong(m.group(2)));
                if (skip < data.length) u.got.write(data, skip, data.length - skip);
            }
            if (!m.group(3).equals("*") && u.got.size() == Long.parseLong(m.group(3)))
                u.fileId = add(u.name, u.mime, u.parent, u.got.toByteArray()).id;
        }
        if (u.fileId != null) { send(ex, 200, "{\"id\":\"" + u.fileId + "\"}"); return; }
        if (u.got.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (u.got.size() - 1));
        send(ex, 308, "");
    }

    private void list(HttpExchange ex, Map<String, String> q) throws IOException {
        List<DriveItem> hits = new ArrayList<>();
        for (DriveItem f : items) if (matches(f, q.getOrDefault("q", ""))) hits.add(f);
        hits.sort((a, b) -> b.created.compareTo(a.created));
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        int to = Math.min(hits.size(), from + Integer.parseInt(q.getOrDefault("pageSize", "100")));
        StringBuilder sb = new StringBuilder("{\"files\":[");
        for (int i = from; i < to; i++) {
            DriveItem f = hits.get(i);
            sb.append(i > from ? "," : "").append("{\"id\":\"").append(f.id).append("\",\"name\":").append(json(f.name))
                .append(",\"mimeType\":").append(json(f.mime)).append(",\"createdTime\":\"").append(f.created)
                .append("\",\"size\":\"").append(f.data.length).append("\"}");
        }
        sb.append(']');
        if (to < hits.size()) sb.append(",\"nextPageToken\":\"").append(to).append('"');
        send(ex, 200, sb.append('}').toString());
    }

    /** Every name, mimeType and parents clause must hold; nothing is ever trashed here. */
    private static boolean matches(DriveItem f, String q) {
        Matcher m = CLAUSE.matcher(q);
        while (m.find()) {
            String want = (m.group(1) != null ? m.group(2) : m.group(3)).replaceAll("\\\\(.)", "$1");
            String have = m.group(1) == null ? f.parent : m.group(1).equals("name") ? f.name : f.mime;
            if (!want.equals(have)) return false;
        }
        return true;
    }

    private void download(HttpExchange ex, String id) throws IOException {
        DriveItem f = items.stream().filter(i -> i.id.equals(id)).findFirst().orElse(null);
        if (f == null) { send(ex, 404, "{\"error\":{\"code\":404}}"); return; }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Math.min(f.data.length, Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")));
        byte[] part = new byte[f.data.length - from];
        System.arraycopy(f.data, from, part, 0, part.length);
        send(ex, range == null ? 200 : 206, part);
    }

    private DriveItem add(String name, String mime, String parent, byte[] data) {
        DriveItem f = new DriveItem();
        f.id = "f" + (++seq);
        f.name = name;
        f.mime = mime;
        f.parent = parent == null ? "root" : parent;
        f.data = data;
        // Strictly increasing, so newest first is always one order.
        lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
        f.created = TIME.format(Instant.ofEpochMilli(lastCreated));
        items.add(f);
        return f;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) out.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The string value of a top-level field of a flat JSON request body, or null. */
    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String parent(String body) {
        Matcher m = Pattern.compile("\"parents\"\\s*:\\s*\\[\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(++i);
            if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
        }
        return b.toString();
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
