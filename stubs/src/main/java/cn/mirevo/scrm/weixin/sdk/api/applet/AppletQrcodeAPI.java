/* Stand-in for the WeChat mini-program SDK (outside code): mini-program URL links and unlimited codes, called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.applet;

import cn.mirevo.scrm.weixin.sdk.entity.applet.GenerateUrlLinkReq;
import cn.mirevo.scrm.weixin.sdk.entity.applet.GenerateUrlLinkResp;
import cn.mirevo.scrm.weixin.sdk.entity.applet.QrcodeCreateReq;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class AppletQrcodeAPI {

    private final RestTemplate restTemplate = new RestTemplate(Arrays.asList(new ByteArrayHttpMessageConverter(),
            new MappingJackson2HttpMessageConverter()));

    @Value("${wx.api.url}")
    private String apiUrl;

    /** A URL link that opens the mini-program page; an error answer throws. */
    public GenerateUrlLinkResp generateUrlLinkUrl(String accessToken, GenerateUrlLinkReq req) {
        GenerateUrlLinkResp resp = restTemplate.postForObject(apiUrl + "/wxa/generate_urllink?access_token={token}", req,
                GenerateUrlLinkResp.class, accessToken);
        if (resp == null || resp.getUrlLink() == null) {
            throw new IllegalStateException("generate_urllink failed: " + (resp == null ? null : resp.getErrcode() + " " + resp.getErrmsg()));
        }
        return resp;
    }

    /** The unlimited mini-program code of the scene, as an image in a temporary file; an error answer throws. */
    public File getUnlimitedQrcodeFile(String accessToken, QrcodeCreateReq req) throws IOException {
        ResponseEntity<byte[]> resp = restTemplate.postForEntity(apiUrl + "/wxa/getwxacodeunlimit?access_token={token}", req,
                byte[].class, accessToken);
        byte[] body = resp.getBody();
        MediaType type = resp.getHeaders().getContentType();
        if (body == null || type == null || !"image".equals(type.getType())) {
            throw new IllegalStateException("getwxacodeunlimit failed: " + (body == null ? null : new String(body, StandardCharsets.UTF_8)));
        }
        File file = File.createTempFile("wxacode", "." + type.getSubtype());
        Files.write(file.toPath(), body);
        return file;
    }
}
