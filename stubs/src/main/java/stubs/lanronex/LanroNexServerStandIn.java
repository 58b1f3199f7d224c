// Stands in for the LanroNex scan server, which can't run here: its integration-server API on
// 127.0.0.1, state in memory, configuration and policy rules from a JSON settings file.
package stubs.lanronex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LanroNexServerStandIn {
    private static final ObjectMapper M = new ObjectMapper();
    private static final String SERVER = "/api/integration/server/";

    // lwBomId is null while the scan waits for its upload.
    private record Scan(List<String> components, String lwBomId) {}

    private final Map<String, Scan> scans = new ConcurrentHashMap<>();
    private final Path settingsFile;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "lanronex-stand-in");
        t.setDaemon(true);
        return t;
    });

    private LanroNexServerStandIn(int port, Path settingsFile) throws IOException {
        this.settingsFile = settingsFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LanroNexServerStandIn start(int port, Path settingsFile) throws IOException {
        return new LanroNexServerStandIn(port, settingsFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        LanroNexServerStandIn s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("LanroNex server stand-in listening on " + s.base());
    }

    private String base() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange ex) {
        try {
            String r = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            String[] g = match(r, "PUT /api/uploads/([^/]+)");
            // The upload link is handed out by the server itself, like a signed URL: no token needed.
            if (g == null && ex.getRequestHeaders().getFirst("Authorization") == null) {
                send(ex, 401, null);
                return;
            }
            ObjectNode s = (ObjectNode) M.readTree(settingsFile.toFile());
            String id = s.path("id").asText();
            Scan sc;
            if (g != null) {
                upload(ex, g[0], s, 200);
            } else if ((g = match(r, "POST /api/storage/artifacts/([^/]+)/([^/]+)")) != null && g[0].equals(id)) {
                upload(ex, g[1], s, 201);
            } else if ((g = match(r, "GET " + SERVER + "configuration(?:/([^/]+))?")) != null) {
                boolean found = g[0] != null ? g[0].equals(id)
                        : s.path("serverName").asText().equals(query(ex, "serverName"));
                send(ex, found ? 200 : 404, found ? s.deepCopy().remove(List.of("capacity", "policyRules")) : null);
            } else if ((g = match(r, "POST " + SERVER + "([^/]+)/artifact")) != null && g[0].equals(id)) {
                boolean clientSide = M.readTree(ex.getRequestBody()).path("clientSideScan").asBoolean();
                String scanId = UUID.randomUUID().toString();
                scans.put(scanId, new Scan(List.of(), null));
                ex.getResponseHeaders().set("Location", base() + SERVER + id + "/artifact/" + scanId + "/scan-state");
                ObjectNode body = M.createObjectNode();
                if (clientSide) {
                    body.putObject("resourceMetadata").putArray("links").addObject()
                            .put("rel", "upload-url").put("href", base() + "/api/uploads/" + scanId);
                }
                send(ex, 201, body);
            } else if ((g = match(r, "GET " + SERVER + "([^/]+)/artifact/([^/]+)/scan-(state|result)")) != null
                    && g[0].equals(id) && (sc = scans.get(g[1])) != null) {
                boolean done = sc.lwBomId() != null;
                if (g[2].equals("state")) {
                    send(ex, 200, M.createObjectNode().put("scanState", done ? "SUCCESS" : "IN_PROGRESS")
                            .put("message", done ? "Scan completed" : "Waiting for upload"));
                } else if (!done) {
                    send(ex, 404, null);
                } else {
                    ObjectNode page = M.createObjectNode().put("totalCount", sc.components().size());
                    ArrayNode items = page.putArray("items");
                    for (String c : sc.components()) {
                        Set<String> v = violated(List.of(c), s);
                        ObjectNode item = items.addObject().put("componentName", c).put("policyStatus", status(v));
                        v.forEach(item.putArray("violatedPolicyNames")::add);
                    }
                    send(ex, 200, page.put("lwBomUrl", lwBomUrl(sc)));
                }
            } else if ((g = match(r, "DELETE " + SERVER + "([^/]+)/artifact/([^/]+)")) != null && g[0].equals(id)) {
                send(ex, scans.remove(g[1]) != null ? 204 : 404, null);
            } else if ((g = match(r, "GET " + SERVER + "([^/]+)/lw-bom-updates")) != null && g[0].equals(id)) {
                ex.getResponseHeaders().set("Content-Type", "text/event-stream");
                ex.sendResponseHeaders(200, 0);
                OutputStream out = ex.getResponseBody();
                for (Scan done : scans.values()) {
                    if (done.lwBomId() == null) {
                        continue;
                    }
                    Set<String> v = violated(done.components(), s);
                    ObjectNode u = M.createObjectNode().put("lwBomId", done.lwBomId()).put("lwBomUrl", lwBomUrl(done))
                            .put("policyStatus", status(v));
                    v.forEach(u.putArray("violatedPolicyNames")::add);
                    out.write(("data:" + M.writeValueAsString(u) + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } else {
                send(ex, 404, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // headers already sent: closing is all that is left
            }
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex, String scanId, JsonNode settings, int okCode) throws IOException {
        if (!scans.containsKey(scanId)) {
            send(ex, 404, null);
            return;
        }
        JsonNode capacity = settings.get("capacity");
        long waiting = scans.values().stream().filter(x -> x.lwBomId() == null).count();
        if (capacity != null && !capacity.isNull() && waiting > capacity.asLong()) {
            send(ex, 429, null);
            return;
        }
        List<String> components = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(ex.getRequestBody())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    components.add(e.getName());
                }
            }
        }
        // replace, not put: a scan deleted meanwhile stays deleted
        scans.replace(scanId, new Scan(components, UUID.randomUUID().toString()));
        send(ex, okCode, null);
    }

    // Distinct names of the current rules violated by any of the components.
    private static Set<String> violated(List<String> components, JsonNode settings) {
        Set<String> names = new LinkedHashSet<>();
        for (JsonNode rule : settings.path("policyRules")) {
            String text = rule.path("componentNameContains").asText();
            if (components.stream().anyMatch(c -> c.contains(text))) {
                names.add(rule.path("name").asText());
            }
        }
        return names;
    }

    private static String status(Set<String> violated) {
        return violated.isEmpty() ? "NOT_IN_VIOLATION" : "IN_VIOLATION";
    }

    private String lwBomUrl(Scan scan) {
        return base() + "/api/lw-boms/" + scan.lwBomId();
    }

    private static String[] match(String request, String regex) {
        Matcher m = Pattern.compile(regex).matcher(request);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = m.group(i + 1);
        }
        return groups;
    }

    private static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : q == null ? new String[0] : q.split("&")) {
            String[] a = kv.split("=", 2);
            if (a.length == 2 && URLDecoder.decode(a[0], StandardCharsets.UTF_8).equals(key)) {
                return URLDecoder.decode(a[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, JsonNode body) throws IOException {
        byte[] b = body == null ? null : M.writeValueAsBytes(body);
        if (b != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(code, b == null ? -1 : b.length);
        if (b != null) {
            ex.getResponseBody().write(b);
        }
    }
}
