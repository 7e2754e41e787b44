/* Stand-in for the WeChat mini-program SDK (outside code): the answer holding a mini-program URL link. */
package cn.mirevo.scrm.weixin.sdk.entity.applet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class GenerateUrlLinkResp {
    private Integer errcode;
    private String errmsg;
    @JsonProperty("url_link")
    private String urlLink;
}
