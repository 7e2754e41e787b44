/* Stand-in for the WeChat Work SDK (outside code): the answer of get_active_info_by_user: whether the member is activated, and the codes. */
package cn.mirevo.wework.sdk.entity.license.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class GetActiveInfoByUserResp {
    @JsonProperty("active_status")
    private Integer activeStatus;
    @JsonProperty("active_info_list")
    private List<ActiveUserInfoDto> activeInfoList;
}
