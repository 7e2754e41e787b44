/* Stand-in for the WeChat Work SDK (outside code): the codes an active code was merged from or into. */
package cn.mirevo.wework.sdk.entity.license.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class MergeInfoDto {
    @JsonProperty("to_active_code")
    private String toActiveCode;
    @JsonProperty("from_active_code")
    private String fromActiveCode;
}
