/* Stand-in for the WeChat mini-program SDK (outside code): the request for an unlimited mini-program code. */
package cn.mirevo.scrm.weixin.sdk.entity.applet;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class QrcodeCreateReq {
    private String scene;
    private String page;
    @JsonProperty("env_version")
    private String envVersion;
}
