/*
 * Sends HTTP requests through one shared Apache HttpClient with a 5 s connect timeout and a 60 s
 * socket timeout. doGet, doJsonPost and download each build a request and pass it to execute.
 * execute reads the whole body and throws IOException for any status outside 200 to 299. The two
 * text methods decode the bytes with the charset the caller gives.
 */
package com.syrizo.common.utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP 调用工具: GET、JSON POST、下载; 非 2xx 的应答抛 IOException
 */
public final class HttpClientUtils {

    /**
     * Built once when the class loads and shared by every call. Nothing in this class closes it,
     * so its connection pool lives as long as the class.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(60000).build())
            .build();

    private HttpClientUtils() {
    }

    /** GET url, params 作为查询参数(按 charset 编码), headers 可为 null; 返回应答正文 */
    public static String doGet(String url, Map<String, String> params, Map<String, String> headers, String charset)
            throws IOException {
        HttpGet get;
        try {
            // charset must name a charset the JVM supports; otherwise Charset.forName throws an
            // unchecked exception, not IOException. The same charset encodes the query parameters
            // and decodes the response.
            URIBuilder builder = new URIBuilder(url).setCharset(Charset.forName(charset));
            if (params != null) {
                params.forEach(builder::addParameter);
            }
            get = new HttpGet(builder.build());
        } catch (URISyntaxException e) {
            // A malformed URL is rethrown as IOException, so callers see one checked exception
            // type for every failure.
            throw new IOException("invalid url: " + url, e);
        }
        if (headers != null) {
            headers.forEach(get::addHeader);
        }
        return new String(execute(get), Charset.forName(charset));
    }

    /** POST params 的 JSON 到 url; 返回应答正文 */
    public static String doJsonPost(String url, Map<String, Object> params, String charset) throws IOException {
        HttpPost post = new HttpPost(url);
        // The body is params serialised by JacksonUtil.obj2Str and sent as application/json in the
        // given charset.
        post.setEntity(new StringEntity(JacksonUtil.obj2Str(params), ContentType.create("application/json", charset)));
        return new String(execute(post), Charset.forName(charset));
    }

    /** 下载 url 的内容 */
    public static byte[] download(String url) throws IOException {
        return execute(new HttpGet(url));
    }

    private static byte[] execute(HttpUriRequest request) throws IOException {
        try (CloseableHttpResponse response = CLIENT.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read before the status check, which consumes the entity before the
            // response is closed. A response without an entity counts as an empty body.
            byte[] body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            if (status < 200 || status >= 300) {
                // The exception message carries only the status and URI; the body read above is
                // not included.
                throw new IOException("HTTP " + status + " from " + request.getURI());
            }
            return body;
        }
    }
}
