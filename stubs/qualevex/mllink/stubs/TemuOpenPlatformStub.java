package qualevex.mllink.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for Temu's Open Platform, which cannot be reached from here: the gateway router
 * (POST /openapi/router) and the Galerie upload host (/api/galerie/...). It is not Temu's code.
 * It checks the common params, the app key, the MD5 sign and the access token with Temu's gateway
 * error codes, issues tokens for codes, echoes the type and business params of every other call,
 * and keeps uploads per upload sign it issued. Run by hand: {@code main(port, appKey, appSecret, token...)}.
 */
public class TemuOpenPlatformStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Set<String> COMMON = new java.util.HashSet<>(
            Arrays.asList("type", "app_key", "access_token", "timestamp", "data_type", "sign"));

    private final HttpServer server;
    private final String appKey;
    private final String appSecret;
    /** token → expiredTime (epoch seconds), fixed when the token is issued. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Set<String> uploadSigns = ConcurrentHashMap.newKeySet();
    private final Map<String, ByteArrayOutputStream> openUploads = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final AtomicInteger rateLimited = new AtomicInteger();
    private volatile int qpsLimit;
    private long windowSecond;
    private int windowCount;

    public TemuOpenPlatformStub(int port, String appKey, String appSecret, String... knownTokens) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        Arrays.asList(knownTokens).forEach(this::issue);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/openapi/router", this::router);
        server.createContext("/api/galerie/", this::galerie);
    }

    public static void main(String[] args) throws IOException {
        TemuOpenPlatformStub stub = new TemuOpenPlatformStub(Integer.parseInt(args[0]), args[1], args[2],
                Arrays.copyOfRange(args, 3, args.length));
        stub.start();
        System.out.println("Temu Open Platform stand-in on http://127.0.0.1:" + stub.port());
    }

    public TemuOpenPlatformStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** 0 = no limit; otherwise calls past this many in one second get error 4000004. */
    public void setQpsLimit(int qpsLimit) {
        this.qpsLimit = qpsLimit;
    }

    public int rateLimitedCount() {
        return rateLimited.get();
    }

    private void router(HttpExchange exchange) throws IOException {
        JsonNode request = MAPPER.readTree(exchange.getRequestBody());
        respond(exchange, route(request instanceof ObjectNode ? (ObjectNode) request : MAPPER.createObjectNode()));
    }

    private ObjectNode route(ObjectNode req) {
        if (overRateLimit()) {
            rateLimited.incrementAndGet();
            return error(4000004, "RATE_LIMIT_EXCEED_EXCEPTION");
        }
        String type = req.path("type").asText("");
        if (type.isEmpty()) {
            return error(3000002, "there is no type in body.");
        }
        if (!req.has("timestamp")) {
            return error(3000010, "there is no timestamp in body.");
        }
        if (req.get("timestamp").asLong() > Instant.now().getEpochSecond() + 300) {
            return error(3000011, "timestamp is invalid.");
        }
        if (!req.has("data_type")) {
            return error(3000013, "there is no data_type in body.");
        }
        if (!"JSON".equalsIgnoreCase(req.get("data_type").asText())) {
            return error(3000014, "data_type is invalid");
        }
        if (req.path("app_key").asText("").isEmpty()) {
            return error(3000025, "there is no app_key in body.");
        }
        if (!appKey.equals(req.get("app_key").asText())) {
            return error(3000026, "app_key not exists.");
        }
        if (req.path("sign").asText("").isEmpty()) {
            return error(3000040, "there is no sign in body.");
        }
        if (!sign(req).equals(req.get("sign").asText())) {
            return error(3000001, "SIGN_UNVALID");
        }
        ObjectNode result = MAPPER.createObjectNode();
        // Any non-empty code gets a new token; the code itself is never checked, unlike the real
        // platform, which exchanges only codes issued by a seller's authorization.
        if ("bg.open.accesstoken.create".equals(type)) {
            if (req.path("code").asText("").isEmpty()) {
                return error(3000000, "BAD_PARAMS: code is required");
            }
            String token = "stub-token-" + counter.incrementAndGet();
            issue(token);
            return success(tokenInfo(result, token));
        }
        String token = req.path("access_token").asText("");
        if (token.isEmpty()) {
            return error(3000030, "there is no access_token in body.");
        }
        if (!tokens.containsKey(token)) {
            return error(3000031, "access_token not exists.");
        }
        switch (type) {
            case "bg.open.accesstoken.info.get":
                return success(tokenInfo(result, token));
            case "bg.local.goods.gallery.signature.get":
                String uploadSign = "upload-sign-" + counter.incrementAndGet();
                uploadSigns.add(uploadSign);
                result.put("signature", uploadSign);
                return success(result);
            case "temu.local.goods.image.v2.upload":
            case "bg.local.goods.image.upload":
                String fileUrl = req.path("fileUrl").asText("");
                if (fileUrl.isEmpty()) {
                    return error(3000000, "BAD_PARAMS: fileUrl is required");
                }
                String url = "https://img.temu-stub.local/" + md5(fileUrl).substring(0, 16).toLowerCase()
                        + fileUrl.substring(fileUrl.lastIndexOf('/'));
                result.put("url", url);
                result.putArray("images").addObject().put("url", url);
                return success(result);
            // Every other type succeeds, whereas the real gateway runs the named API and returns
            // its data.
            default:
                result.put("type", type);
                ObjectNode params = result.putObject("params");
                req.fields().forEachRemaining(e -> {
                    if (!COMMON.contains(e.getKey())) {
                        params.set(e.getKey(), e.getValue());
                    }
                });
                return success(result);
        }
    }

    private void galerie(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = multipart(exchange);
        String sign = parts.containsKey("upload_sign") ? new String(parts.get("upload_sign"), StandardCharsets.UTF_8) : "";
        String path = exchange.getRequestURI().getPath();
        byte[] file = parts.get("file");
        ObjectNode result = MAPPER.createObjectNode();
        if (!uploadSigns.contains(sign)) {
            respond(exchange, error(3000000, "BAD_PARAMS: upload_sign is not valid"));
        } else if (path.endsWith("/upload_init")) {
            openUploads.put(sign, new ByteArrayOutputStream());
            result.put("uploadId", sign);
            respond(exchange, success(result));
        } else if (path.endsWith("/upload_part") || path.endsWith("/upload_complete")) {
            ByteArrayOutputStream upload = openUploads.get(sign);
            if (upload == null) {
                respond(exchange, error(3000000, "BAD_PARAMS: no upload is open for this upload_sign"));
                return;
            }
            if (path.endsWith("/upload_part")) {
                upload.write(file == null ? new byte[0] : file);
                result.put("partNum", new String(parts.get("part_num"), StandardCharsets.UTF_8));
                result.put("size", file == null ? 0 : file.length);
            } else {
                openUploads.remove(sign);
                result.put("url", "https://galerie.temu-stub.local/" + sign + "/large");
                result.put("size", upload.size());
            }
            respond(exchange, success(result));
        } else if (file == null) {
            respond(exchange, error(3000000, "BAD_PARAMS: file is required"));
        } else {
            result.put("url", "https://galerie.temu-stub.local/" + sign + "/" + new String(
                    parts.get("file.name"), StandardCharsets.UTF_8));
            result.put("size", file.length);
            respond(exchange, success(result));
        }
    }

    /** Parses multipart/form-data into name → bytes (a file part also gives name.name → its file name). */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(readAll(exchange), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String name = attribute(headers, "name");
            String content = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                parts.put(name + ".name", fileName.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private synchronized boolean overRateLimit() {
        if (qpsLimit <= 0) {
            return false;
        }
        long second = System.currentTimeMillis() / 1000;
        if (second != windowSecond) {
            windowSecond = second;
            windowCount = 0;
        }
        return ++windowCount > qpsLimit;
    }

    private String sign(ObjectNode req) {
        Map<String, String> sorted = new TreeMap<>();
        Iterator<Map.Entry<String, JsonNode>> fields = req.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> e = fields.next();
            sorted.put(e.getKey(), e.getValue().isTextual() ? e.getValue().asText() : e.getValue().toString());
        }
        sorted.remove("sign");
        StringBuilder source = new StringBuilder(appSecret);
        sorted.forEach((k, v) -> source.append(k).append(v));
        return md5(source.append(appSecret).toString());
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void issue(String token) {
        tokens.put(token, Instant.now().getEpochSecond() + 90L * 24 * 3600);
    }

    private ObjectNode tokenInfo(ObjectNode result, String token) {
        result.put("accessToken", token);
        result.put("expiredTime", tokens.get(token));
        result.putArray("apiScopeList").add("bg.local.goods.add").add("bg.order.list.v2.get");
        return result;
    }

    private ObjectNode success(ObjectNode result) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("success", true);
        root.put("errorCode", 1000000);
        root.put("requestId", "stub-" + counter.incrementAndGet());
        root.set("result", result);
        return root;
    }

    private ObjectNode error(int code, String message) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("success", false);
        root.put("errorCode", code);
        root.put("errorMsg", message);
        root.put("requestId", "stub-" + counter.incrementAndGet());
        return root;
    }

    static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void respond(HttpExchange exchange, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
