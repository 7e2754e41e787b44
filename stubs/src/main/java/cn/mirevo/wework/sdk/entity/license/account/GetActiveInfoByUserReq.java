/* Stand-in for the WeChat Work SDK (outside code): the body of get_active_info_by_user. */
package cn.mirevo.wework.sdk.entity.license.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class GetActiveInfoByUserReq {
    @JsonProperty("corpid")
    private String corpId;
    @JsonProperty("userid")
    private String userId;
}
