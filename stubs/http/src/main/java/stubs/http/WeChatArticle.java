// Stand-in for WeChat official-account article pages (mp.weixin.qq.com/s/...), which radars of that type link to; not the real site.
package stubs.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A test publishes an article with the stub-only POST /stub/wechat/article {title, content} and gets {url} back;
 * GET of that url (/mp/s/{id}) answers the article's HTML page. Any other id is 404.
 */
class WeChatArticle {
    static final AtomicLong IDS = new AtomicLong(1000);
    /** id to {title, content}. */
    static final Map<String, String[]> ARTICLES = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/mp/s/", WeChatArticle::page);
        routes.put("/stub/wechat/article", ex -> {
            JsonNode body = StubServer.json(ex);
            String id = String.valueOf(IDS.incrementAndGet());
            ARTICLES.put(id, new String[] {body.path("title").asText(""), body.path("content").asText("")});
            String host = ex.getRequestHeaders().getFirst("Host");
            WeChat.ok(ex, "{\"url\":\"http://" + host + "/mp/s/" + id + "\"}");
        });
    }

    static void page(HttpExchange ex) throws IOException {
        String[] article = ARTICLES.get(ex.getRequestURI().getPath().substring("/mp/s/".length()));
        if (article == null) {
            StubServer.send(ex, 404, "text/html", "<html><body>not found</body></html>");
            return;
        }
        StubServer.send(ex, 200, "text/html", "<html><head><title>" + article[0] + "</title></head><body>"
                + article[1] + "</body></html>");
    }
}
