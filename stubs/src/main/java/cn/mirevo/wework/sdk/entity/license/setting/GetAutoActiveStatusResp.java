/* Stand-in for the WeChat Work SDK (outside code): the answer of get_auto_active_status (1 on, 0 off). */
package cn.mirevo.wework.sdk.entity.license.setting;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class GetAutoActiveStatusResp {
    @JsonProperty("auto_active_status")
    private Integer autoActiveStatus;
}
