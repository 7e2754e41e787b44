// Stand-in HTTP server for outside APIs the program calls by URL; not the real services.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/** Port: -Dstub.port or env STUB_PORT, default 18080. Add a service as ROUTES.put("/prefix", handler). */
public class StubServer {
    /** Path prefix to handler; the longest matching prefix answers, unknown paths get a 404 JSON. */
    static final Map<String, HttpHandler> ROUTES = new LinkedHashMap<>();
    /** JSON reading and writing for the services' request and answer bodies. */
    public static final ObjectMapper JSON = new ObjectMapper();

    static {
        ROUTES.put("/health", ex -> send(ex, 200, "text/plain", "ok"));
        WeChat.register(ROUTES);
        WeWork.register(ROUTES);
        Aliyun.register(ROUTES);
        Fadada.register(ROUTES);
        Baijiacloud.register(ROUTES);
        BaijiacloudLive.register(ROUTES);
        WeWorkService.register(ROUTES);
        WeWorkAdmin.register(ROUTES);
        WeWorkMiniprogram.register(ROUTES);
        WeWorkTransfer.register(ROUTES);
        WeWorkExternalContact.register(ROUTES);
        WeWorkLicense.register(ROUTES);
        WeWorkStatistic.register(ROUTES);
        WeWorkContactWay.register(ROUTES);
        WeWorkMessage.register(ROUTES);
        WeWorkMedia.register(ROUTES);
        WeWorkOa.register(ROUTES);
        WeWorkCalendar.register(ROUTES);
        WeWorkGroupMsg.register(ROUTES);
        WeWorkLogin.register(ROUTES);
        WeWorkUnionId.register(ROUTES);
        WeChatOAuth.register(ROUTES);
        BjyAccount.register(ROUTES);
        BjyPartner.register(ROUTES);
        BjySms.register(ROUTES);
        Sms.register(ROUTES);
        NetSchool.register(ROUTES);
        ProductSystems.register(ROUTES);
        WeChatArticle.register(ROUTES);
        WeWorkCustomerAcquisition.register(ROUTES);
        WeChatApplet.register(ROUTES);
        WeChatWxaCode.register(ROUTES);
        WeChatShop.register(ROUTES);
        WeChatShopOps.register(ROUTES);
        BjyCall.register(ROUTES);
        BjyWallet.register(ROUTES);
        WeWorkSuiteAuth.register(ROUTES);
        WeWorkContacts.register(ROUTES);
        WeWorkWelcome.register(ROUTES);
        WeWorkMsgAudit.register(ROUTES);
    }

    public static void main(String[] args) throws IOException {
        String env = System.getenv("STUB_PORT");
        int port = Integer.parseInt(System.getProperty("stub.port", env != null ? env : "18080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> send(ex, 404, "application/json",
                "{\"error\":\"no stub for " + ex.getRequestURI().getPath().replaceAll("[\"\\\\]", "") + "\"}"));
        ROUTES.forEach((prefix, h) -> server.createContext(prefix, ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "application/json", "{\"error\":\"stub failed\"}");
            }
        }));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StubServer on 127.0.0.1:" + port + " " + ROUTES.keySet());
    }

    /** Sends a whole answer and closes the exchange. */
    public static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** The request body as UTF-8 text. */
    public static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The request body read as JSON (an empty object when there is none). */
    public static JsonNode json(HttpExchange ex) throws IOException {
        String body = body(ex);
        return body.trim().isEmpty() ? JSON.createObjectNode() : JSON.readTree(body);
    }
}
