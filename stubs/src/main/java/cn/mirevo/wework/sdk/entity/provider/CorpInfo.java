/* Stand-in for the WeChat Work SDK (outside code): the corp of get_login_info. */
package cn.mirevo.wework.sdk.entity.provider;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class CorpInfo {
    @JsonProperty("corpid")
    private String corpId;
}
