/*
 * Sends a signed form POST to a remote open API and parses the JSON reply into a RestfulResult.
 * postWithDefPara merges the caller's params with partner_id and a timestamp in seconds, in key
 * order. It signs the unencoded pairs with MD5 and appends the sign. post then writes the body
 * over HttpURLConnection and returns the response text. HTTP and I/O failures leave as
 * UncheckedIOException.
 */
package com.syrizo.scrm.common.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.RestfulResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 百家云开放接口调用：表单POST，带 partner_id、timestamp 和 sign 参数。
 * sign = md5(按参数名排序的 k=v&... + "&partner_key=" + partnerKey)
 */
public final class BaijiacloudServiceUtil {
    /**
     * Applied to both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private BaijiacloudServiceUtil() {
    }

    public static <T> RestfulResult<T> postWithDefPara(String url, Map<String, String> params, Map<String, String> headers,
                                                       TypeReference<RestfulResult<T>> resultType,
                                                       String partnerId, String partnerKey) {
        // TreeMap keeps the keys in natural String order, which the signature depends on. Null
        // values are dropped, so they are neither signed nor sent.
        Map<String, String> all = new TreeMap<>();
        if (params != null) {
            params.forEach((k, v) -> {
                if (v != null) {
                    all.put(k, v);
                }
            });
        }
        // These are put after the caller's params, so they override any caller values with the
        // same keys.
        all.put("partner_id", partnerId);
        all.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder plain = new StringBuilder();
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : all.entrySet()) {
                // The signed text uses raw values while the body uses URL-encoded ones. For params
                // b=2 and a=1, the signed text is a=1&b=2&partner_id=<id>&timestamp=<ts>, and
                // "&partner_key=" plus the key is appended to that.
                plain.append(plain.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            String sign = DigestUtils.md5Hex(plain + "&partner_key=" + partnerKey);
            // The sign is appended last and is not part of the signed text.
            form.append("&sign=").append(sign);
            return JacksonUtil.str2Obj(post(url, form.toString(), headers), resultType);
        } catch (IOException e) {
            throw new UncheckedIOException("baijiacloud request failed: " + url, e);
        }
    }

    private static String post(String url, String body, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            if (headers != null) {
                // Caller headers are set after Content-Type, so they can replace it.
                headers.forEach(conn::setRequestProperty);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Error responses are read from the error stream. That stream may be null, in which
            // case the body text is empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] b = new byte[4096];
                    for (int n; (n = is.read(b)) > 0; ) {
                        buf.write(b, 0, n);
                    }
                }
            }
            String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            if (status >= 400) {
                // The error body is kept in the message, and postWithDefPara wraps this into an
                // UncheckedIOException that carries the URL.
                throw new IOException("http status " + status + ": " + text);
            }
            return text;
        } finally {
            // Disconnecting in finally releases the connection on success and on failure alike.
            conn.disconnect();
        }
    }
}
