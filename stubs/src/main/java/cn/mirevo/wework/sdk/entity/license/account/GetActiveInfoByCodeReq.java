/* Stand-in for the WeChat Work SDK (outside code): the body of get_active_info_by_code. */
package cn.mirevo.wework.sdk.entity.license.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class GetActiveInfoByCodeReq {
    @JsonProperty("corpid")
    private String corpId;
    @JsonProperty("active_code")
    private String activeCode;
}
