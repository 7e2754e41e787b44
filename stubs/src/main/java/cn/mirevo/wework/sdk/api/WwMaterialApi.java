/* Stand-in for the WeChat Work SDK (outside code): uploads files as materials (media/upload, media/uploadimg at qyapi.api.url). */
package cn.mirevo.wework.sdk.api;

import cn.mirevo.wework.sdk.entity.material.UploadImageMaterialResult;
import cn.mirevo.wework.sdk.entity.material.UploadMaterialResult;
import cn.mirevo.wework.sdk.exception.WeworkException;
import cn.mirevo.wework.sdk.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class WwMaterialApi {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${qyapi.api.url}")
    private String apiUrl;

    /** Uploads a temporary material (type image, voice, video or file); WeChat keeps it three days. */
    public UploadMaterialResult uploadMaterial(String accessToken, String type, File file) throws IOException {
        Map<String, String> vars = new HashMap<>();
        vars.put("token", accessToken);
        vars.put("type", type);
        return upload("/cgi-bin/media/upload?access_token={token}&type={type}", vars, file, UploadMaterialResult.class);
    }

    /** Uploads an image for good; the answer is its URL. */
    public UploadImageMaterialResult uploadImageMaterial(String accessToken, File file) throws IOException {
        Map<String, String> vars = new HashMap<>();
        vars.put("token", accessToken);
        return upload("/cgi-bin/media/uploadimg?access_token={token}", vars, file, UploadImageMaterialResult.class);
    }

    /** Posts the file as the multipart field "media"; a non-zero errcode becomes a WeworkException. */
    private <T> T upload(String path, Map<String, String> vars, File file, Class<T> type) throws IOException {
        if (file == null || !file.isFile()) {
            throw new IOException("no file to upload: " + file);
        }
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("media", new FileSystemResource(file));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        String answer;
        try {
            answer = restTemplate.postForObject(apiUrl + path, new HttpEntity<>(body, headers), String.class, vars);
        } catch (RestClientException e) {
            throw new IOException("upload to " + path + " failed", e);
        }
        JsonNode node = JacksonUtils.getInstance().readTree(answer);
        int errcode = node.path("errcode").asInt(0);
        if (errcode != 0) {
            throw new WeworkException(errcode, node.path("errmsg").asText());
        }
        return JacksonUtils.getInstance().treeToValue(node, type);
    }
}
