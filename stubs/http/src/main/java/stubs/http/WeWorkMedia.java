// Stand-in for WeChat Work's media API (temporary materials, images by URL); not the real service.
package stubs.http;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uploaded files are kept in memory: a temporary material under its media_id (read back through media/get with a
 * token of the same corp), an image under the URL uploadimg answers (served at /stub/wework/image/).
 */
class WeWorkMedia {
    /** A kept file. */
    static class Media {
        final String corpId;
        final String type;
        final String fileName;
        final byte[] data;
        final long createdAt = System.currentTimeMillis() / 1000;

        Media(String corpId, String type, String fileName, byte[] data) {
            this.corpId = corpId;
            this.type = type;
            this.fileName = fileName;
            this.data = data;
        }
    }

    static final List<String> TYPES = Arrays.asList("image", "voice", "video", "file");
    /** media_id to the temporary material. */
    static final Map<String, Media> MEDIA = new ConcurrentHashMap<>();
    /** Image id (the URL's last part) to the image. */
    static final Map<String, Media> IMAGES = new ConcurrentHashMap<>();

    static void register(Map<String, HttpHandler> routes) {
        routes.put("/cgi-bin/media/upload", WeWorkMedia::upload);
        routes.put("/cgi-bin/media/uploadimg", WeWorkMedia::uploadImg);
        routes.put("/cgi-bin/media/get", WeWorkMedia::get);
        routes.put("/stub/wework/image/", ex -> {
            Media image = IMAGES.get(ex.getRequestURI().getPath().substring("/stub/wework/image/".length()));
            if (image == null) {
                StubServer.send(ex, 404, "text/plain", "no such image");
            } else {
                file(ex, image);
            }
        });
    }

    static void upload(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        String type = WeChat.query(ex, "type");
        Map<String, Object[]> parts = multipart(ex);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
        } else if (!TYPES.contains(type)) {
            WeChat.error(ex, 40004, "invalid media type");
        } else if (!parts.containsKey("media") || ((byte[]) parts.get("media")[1]).length == 0) {
            WeChat.error(ex, 41005, "media data missing");
        } else {
            // No size limit is checked for any media type here, unlike the real service, which
            // refuses a file larger than its type allows.
            Media media = new Media(corpId, type, (String) parts.get("media")[0], (byte[]) parts.get("media")[1]);
            String mediaId = "3" + UUID.randomUUID().toString().replace("-", "");
            // The material stays in memory until the stub stops, whereas the real service lets a
            // temporary media_id lapse after three days.
            MEDIA.put(mediaId, media);
            ObjectNode answer = StubServer.JSON.createObjectNode();
            answer.put("errcode", 0).put("errmsg", "ok").put("type", type).put("media_id", mediaId)
                    .put("created_at", String.valueOf(media.createdAt));
            WeChat.ok(ex, answer.toString());
        }
    }

    /** Only JPG and PNG images are taken. */
    static void uploadImg(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        Map<String, Object[]> parts = multipart(ex);
        Object[] part = parts.get("media");
        String name = part == null || part[0] == null ? "" : ((String) part[0]).toLowerCase(Locale.ROOT);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
        } else if (part == null || ((byte[]) part[1]).length == 0) {
            WeChat.error(ex, 41005, "media data missing");
        } else if (!name.endsWith(".jpg") && !name.endsWith(".jpeg") && !name.endsWith(".png")) {
            WeChat.error(ex, 40005, "invalid file type");
        } else {
            String id = UUID.randomUUID().toString().replace("-", "") + name.substring(name.lastIndexOf('.'));
            IMAGES.put(id, new Media(corpId, "image", (String) part[0], (byte[]) part[1]));
            String host = ex.getRequestHeaders().getFirst("Host");
            ObjectNode answer = StubServer.JSON.createObjectNode();
            // The URL points back at this stub's own host, whereas the real service answers a URL
            // on its own content servers.
            answer.put("errcode", 0).put("errmsg", "ok").put("url", "http://" + host + "/stub/wework/image/" + id);
            WeChat.ok(ex, answer.toString());
        }
    }

    static void get(HttpExchange ex) throws IOException {
        String corpId = WeWork.corpOf(ex);
        String mediaId = WeChat.query(ex, "media_id");
        Media media = mediaId == null ? null : MEDIA.get(mediaId);
        if (corpId == null) {
            WeChat.error(ex, 40014, "invalid access_token");
        } else if (media == null || !media.corpId.equals(corpId)) {
            WeChat.error(ex, 40007, "invalid media_id");
        } else {
            file(ex, media);
        }
    }

    static void file(HttpExchange ex, Media media) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        String name = media.fileName == null ? "" : URLEncoder.encode(media.fileName, "UTF-8").replace("+", "%20");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + name);
        ex.sendResponseHeaders(200, media.data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(media.data);
        }
    }

    /** The parts of a multipart/form-data body: field name to {file name, bytes}. */
    static Map<String, Object[]> multipart(HttpExchange ex) throws IOException {
        Map<String, Object[]> parts = new HashMap<>();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        byte[] raw = Aliyun.read(ex.getRequestBody());
        if (!b.find()) {
            return parts;
        }
        // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        for (String part : body.split(Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                String fileName = file.find() ? new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
                parts.put(name.group(1), new Object[] {fileName, content.getBytes(StandardCharsets.ISO_8859_1)});
            }
        }
        return parts;
    }
}
