/* Stand-in for the WeChat Work SDK (outside code): the corps an active code was shared from or to. */
package cn.mirevo.wework.sdk.entity.license.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ShareInfoDto {
    @JsonProperty("to_corpid")
    private String toCorpId;
    @JsonProperty("from_corpid")
    private String fromCorpId;
}
