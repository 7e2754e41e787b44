// Stand-in for Aliyun STS (AssumeRole) and OSS (path-style object PUT/GET); not the real services.
package stubs.http;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Aliyun {
    /** Issued STS credentials: temporary AccessKeyId to {secret, security token, expiry millis}. */
    static final Map<String, String[]> STS = new ConcurrentHashMap<>();
    /** Stored objects: "bucket/key" to {content type, content disposition, body}. */
    static final Map<String, Object[]> OBJECTS = new ConcurrentHashMap<>();

    static void register(Map<String, com.sun.net.httpserver.HttpHandler> routes) {
        routes.put("/sts", Aliyun::sts);
        routes.put("/oss", Aliyun::oss);
    }

    /** RPC-style call (query or form parameters); only AssumeRole is served. */
    static void sts(HttpExchange ex) throws IOException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            p.putAll(form(StubServer.body(ex)));
        }
        boolean json = "JSON".equalsIgnoreCase(p.get("Format"));
        if (!"AssumeRole".equals(p.get("Action"))) {
            stsError(ex, json, 400, "InvalidAction.NotFound", "Specified api is not found");
        } else if (p.get("AccessKeyId") == null || p.get("Signature") == null) {
            stsError(ex, json, 400, "MissingParameter", "AccessKeyId or Signature is missing");
        } else if (p.get("RoleArn") == null || p.get("RoleSessionName") == null) {
            stsError(ex, json, 400, "MissingParameter", "RoleArn or RoleSessionName is missing");
        } else {
            long seconds = p.containsKey("DurationSeconds") ? Long.parseLong(p.get("DurationSeconds")) : 3600;
            // The upper bound here is fixed at 43200. Aliyun STS also limits DurationSeconds to
            // the role's maximum session duration, which is 3600 unless it has been raised.
            if (seconds < 900 || seconds > 43200) {
                stsError(ex, json, 400, "InvalidParameter.DurationSeconds", "DurationSeconds must be in [900, 43200]");
                return;
            }
            String id = "STS." + rand(20);
            String secret = rand(30);
            String token = Base64.getEncoder().encodeToString((id + ":" + p.get("RoleArn") + ":" + rand(16)).getBytes(StandardCharsets.UTF_8));
            long expiry = System.currentTimeMillis() + seconds * 1000;
            STS.put(id, new String[] {secret, token, String.valueOf(expiry)});
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String exp = iso.format(new Date(expiry));
            String roleId = Math.abs(p.get("RoleArn").hashCode()) + ":" + p.get("RoleSessionName");
            String requestId = UUID.randomUUID().toString();
            if (json) {
                StubServer.send(ex, 200, "application/json", "{\"RequestId\":\"" + requestId + "\",\"AssumedRoleUser\":{\"Arn\":\""
                        + p.get("RoleArn") + "/" + p.get("RoleSessionName") + "\",\"AssumedRoleId\":\"" + roleId + "\"},\"Credentials\":{"
                        + "\"AccessKeyId\":\"" + id + "\",\"AccessKeySecret\":\"" + secret + "\",\"SecurityToken\":\"" + token
                        + "\",\"Expiration\":\"" + exp + "\"}}");
            } else {
                StubServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AssumeRoleResponse><RequestId>" + requestId
                        + "</RequestId><AssumedRoleUser><Arn>" + p.get("RoleArn") + "/" + p.get("RoleSessionName") + "</Arn><AssumedRoleId>"
                        + roleId + "</AssumedRoleId></AssumedRoleUser><Credentials><AccessKeyId>" + id + "</AccessKeyId><AccessKeySecret>"
                        + secret + "</AccessKeySecret><SecurityToken>" + token + "</SecurityToken><Expiration>" + exp
                        + "</Expiration></Credentials></AssumeRoleResponse>");
            }
        }
    }

    /** /oss/{bucket}/{key}: PUT stores, GET and HEAD answer, DELETE removes; a temporary key must bring its live token. */
    static void oss(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/oss".length());
        int slash = path.indexOf('/', 1);
        if (slash < 0 || slash == path.length() - 1) {
            ossError(ex, 400, "InvalidObjectName", "bucket and object key are required");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = Pattern.compile("^(?:OSS ([^:]+):|OSS4-HMAC-SHA256 Credential=([^/]+)/)").matcher(auth == null ? "" : auth);
        // Only the key id is read from Authorization and the signature is never checked, unlike
        // OSS, which recomputes it and answers SignatureDoesNotMatch.
        boolean signed = m.find();
        // the bucket is public-read: an unsigned GET (a browser following the returned URL) is served
        if (!signed && !"GET".equals(ex.getRequestMethod())) {
            ossError(ex, 403, "AccessDenied", "request is not signed");
            return;
        }
        String keyId = !signed ? "" : m.group(1) != null ? m.group(1) : m.group(2);
        // Key ids without the STS. prefix pass with no lookup, whereas OSS rejects an unknown
        // AccessKeyId with InvalidAccessKeyId.
        if (keyId.startsWith("STS.")) {
            String[] cred = STS.get(keyId);
            if (cred == null) {
                ossError(ex, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
                return;
            }
            if (!cred[1].equals(ex.getRequestHeaders().getFirst("x-oss-security-token"))) {
                ossError(ex, 403, "InvalidSecurityToken", "The security token you provided is invalid.");
                return;
            }
            if (Long.parseLong(cred[2]) < System.currentTimeMillis()) {
                ossError(ex, 403, "SecurityTokenExpired", "The security token you provided has expired.");
                return;
            }
        }
        // The bucket is only part of the object name and is never checked to exist, unlike OSS,
        // which answers NoSuchBucket.
        String name = path.substring(1);
        String method = ex.getRequestMethod();
        if ("PUT".equals(method)) {
            byte[] body = read(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            OBJECTS.put(name, new Object[] {type == null ? "application/octet-stream" : type,
                    ex.getRequestHeaders().getFirst("Content-Disposition"), body});
            ex.getResponseHeaders().set("ETag", etag(body));
            ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            Object[] o = OBJECTS.get(name);
            if (o == null) {
                ossError(ex, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            byte[] body = (byte[]) o[2];
            ex.getResponseHeaders().set("Content-Type", (String) o[0]);
            if (o[1] != null) {
                ex.getResponseHeaders().set("Content-Disposition", (String) o[1]);
            }
            ex.getResponseHeaders().set("ETag", etag(body));
            ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
            if ("HEAD".equals(method)) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } else if ("DELETE".equals(method)) {
            OBJECTS.remove(name);
            ex.sendResponseHeaders(204, -1);
            ex.close();
        } else {
            ossError(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    static void stsError(HttpExchange ex, boolean json, int status, String code, String msg) throws IOException {
        String id = UUID.randomUUID().toString();
        if (json) {
            StubServer.send(ex, status, "application/json", "{\"RequestId\":\"" + id + "\",\"Code\":\"" + code + "\",\"Message\":\"" + msg + "\"}");
        } else {
            StubServer.send(ex, status, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><RequestId>" + id + "</RequestId><Code>"
                    + code + "</Code><Message>" + msg + "</Message></Error>");
        }
    }

    static void ossError(HttpExchange ex, int status, String code, String msg) throws IOException {
        String id = UUID.randomUUID().toString();
        ex.getResponseHeaders().set("x-oss-request-id", id);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        StubServer.send(ex, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
                + "</Code><Message>" + msg + "</Message><RequestId>" + id + "</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    static Map<String, String> form(String s) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (s != null) {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
        }
        return p;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    static String etag(byte[] body) {
        try {
            StringBuilder sb = new StringBuilder("\"");
            for (byte x : MessageDigest.getInstance("MD5").digest(body)) {
                sb.append(String.format("%02X", x));
            }
            return sb.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String rand(int n) {
        String s = "";
        while (s.length() < n) {
            s += UUID.randomUUID().toString().replace("-", "");
        }
        return s.substring(0, n);
    }
}
