/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's service/get_login_info (who signed in by scanning). */
package cn.mirevo.wework.sdk.entity.provider;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class LoginInfo {
    @JsonProperty("user_info")
    private UserInfo userInfo;
    @JsonProperty("corp_info")
    private CorpInfo corpInfo;
}
