// Stand-in for WeChat's mini-program link and code API (wxa/generate_urllink, wxa/getwxacodeunlimit) and the ad service's member QR cards; not the real services.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;

/**
 * POST /wxa/generate_urllink?access_token= {path, query, ...} answers {errcode:0, url_link}; GET of that link
 * (/wxaurl/{id}) answers the page path and query it opens. POST /wxa/getwxacodeunlimit?access_token= {scene, page}
 * answers a PNG whose cells spell the page and scene bits (a stand-in code, not a real QR code). GET /alloc/card?user=&state=
 * answers such a PNG of the member and state. A missing access_token is errcode 40001; a missing path, page or scene 40003.
 */
class WeChatWxaCode {
    static final AtomicLong IDS = new AtomicLong(1000);
    /** Link id to "path?query". */
    static final Map<String, String> LINKS = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/wxa/generate_urllink", WeChatWxaCode::urlLink);
        routes.put("/wxa/getwxacodeunlimit", WeChatWxaCode::code);
        routes.put("/wxaurl/", ex -> {
            String target = LINKS.get(ex.getRequestURI().getPath().substring("/wxaurl/".length()));
            StubServer.send(ex, target == null ? 404 : 200, "text/plain", target == null ? "not found" : target);
        });
        routes.put("/alloc/card", ex -> png(ex, "user=" + WeChat.query(ex, "user") + "&state=" + WeChat.query(ex, "state")));
    }

    static void urlLink(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String token = WeChat.query(ex, "access_token");
        // Any non-empty access_token passes in this stub, unlike WeChat, which refuses a token it
        // did not issue or that has expired.
        if (token == null || token.isEmpty()) {
            WeChat.error(ex, 40001, "invalid access_token");
            return;
        }
        String path = body.path("path").asText("");
        if (path.isEmpty()) {
            WeChat.error(ex, 40003, "path missing");
            return;
        }
        String id = String.valueOf(IDS.incrementAndGet());
        String query = body.path("query").asText("");
        LINKS.put(id, query.isEmpty() ? path : path + "?" + query);
        String host = ex.getRequestHeaders().getFirst("Host");
        WeChat.ok(ex, "{\"errcode\":0,\"errmsg\":\"ok\",\"url_link\":\"http://" + host + "/wxaurl/" + id + "\"}");
    }

    static void code(HttpExchange ex) throws IOException {
        JsonNode body = StubServer.json(ex);
        String token = WeChat.query(ex, "access_token");
        if (token == null || token.isEmpty()) {
            WeChat.error(ex, 40001, "invalid access_token");
            return;
        }
        String scene = body.path("scene").asText("");
        if (scene.isEmpty()) {
            WeChat.error(ex, 40003, "scene missing");
            return;
        }
        png(ex, body.path("page").asText("") + "?" + scene);
    }

    /** A square PNG whose 4-pixel cells are the bits of the text, row by row. */
    static void png(HttpExchange ex, String text) throws IOException {
        byte[] bits = text.getBytes(StandardCharsets.UTF_8);
        int side = (int) Math.ceil(Math.sqrt(bits.length * 8.0));
        BufferedImage img = new BufferedImage(side * 4, side * 4, BufferedImage.TYPE_BYTE_BINARY);
        for (int i = 0; i < side * side; i++) {
            boolean on = i < bits.length * 8 && (bits[i / 8] >> (7 - i % 8) & 1) == 1;
            for (int d = 0; d < 16; d++) {
                img.setRGB(i % side * 4 + d % 4, i / side * 4 + d / 4, on ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        byte[] b = out.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
