/* Stand-in for the WeChat Work SDK (outside code): the answer of a mini-program login code exchange. */
package cn.mirevo.wework.sdk.entity.miniprogram;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class Jscode2sessionResp {
    @JsonProperty("corpid")
    private String corpId;
    @JsonProperty("userid")
    private String userId;
    @JsonProperty("session_key")
    private String sessionKey;
}
