package qualevex.mllink.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for Wemakeprice's seller Q&amp;A API, which cannot be reached from here. It is not
 * Wemakeprice's code. GET /qna/out/getQnaList?basicDate= answers the questions of that date from
 * the data file ({@code stubs/wemakeprice-qna.json}); POST /qna/in/setQnaReply takes a reply to a
 * known question. Both want the apiKey header it was started with.
 * Run by hand: {@code main(port, apiKey, dataFile)}.
 */
public class WemakepriceStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final String apiKey;
    private final ArrayNode questions;

    public WemakepriceStub(int port, String apiKey, File dataFile) throws IOException {
        this.apiKey = apiKey;
        this.questions = (ArrayNode) MAPPER.readTree(dataFile);
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/qna/out/getQnaList", this::qnaList);
        server.createContext("/qna/in/setQnaReply", this::qnaReply);
    }

    public static void main(String[] args) throws IOException {
        WemakepriceStub stub = new WemakepriceStub(Integer.parseInt(args[0]), args[1], new File(args[2]));
        stub.start();
        System.out.println("Wemakeprice stand-in on http://127.0.0.1:" + stub.port());
    }

    public WemakepriceStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void qnaList(HttpExchange exchange) throws IOException {
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("apiKey"))) {
            TemuOpenPlatformStub.respond(exchange, result("401", null, "유효하지 않은 apiKey 입니다."));
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String basicDate = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("basicDate=")) {
                basicDate = URLDecoder.decode(pair.substring(10), StandardCharsets.UTF_8.name()).replace("-", "");
            }
        }
        ArrayNode data = MAPPER.createArrayNode();
        for (JsonNode question : questions) {
            if (!basicDate.isEmpty() && question.path("questionDate").asText().replace("-", "").startsWith(basicDate)) {
                data.add(question);
            }
        }
        TemuOpenPlatformStub.respond(exchange, result("200", data, null));
    }

    private void qnaReply(HttpExchange exchange) throws IOException {
        JsonNode body = MAPPER.readTree(TemuOpenPlatformStub.readAll(exchange));
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("apiKey"))) {
            TemuOpenPlatformStub.respond(exchange, result("401", null, "유효하지 않은 apiKey 입니다."));
            return;
        }
        int qnaSeq = body.path("qnaSeq").asInt();
        boolean known = false;
        for (JsonNode question : questions) {
            known |= question.path("qnaSeq").asInt() == qnaSeq;
        }
        if (!known) {
            TemuOpenPlatformStub.respond(exchange, result("404", null, "존재하지 않는 문의입니다. qnaSeq=" + qnaSeq));
        } else if (body.path("answer").asText("").trim().isEmpty()) {
            TemuOpenPlatformStub.respond(exchange, result("400", null, "answer 가 비어 있습니다."));
        } else {
            ObjectNode data = MAPPER.createObjectNode();
            data.put("returnKey", String.valueOf(qnaSeq));
            data.put("returnMsg", "답변이 등록되었습니다.");
            TemuOpenPlatformStub.respond(exchange, result("200", data, null));
        }
    }

    private static ObjectNode result(String resultCode, JsonNode data, String error) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("resultCode", resultCode);
        root.set("data", data);
        root.put("error", error);
        return root;
    }
}
