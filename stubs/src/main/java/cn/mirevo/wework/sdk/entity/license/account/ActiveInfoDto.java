/* Stand-in for the WeChat Work SDK (outside code): an active code: its account type, status (1 unbound .. 6 given downstream), member and times in seconds. */
package cn.mirevo.wework.sdk.entity.license.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ActiveInfoDto {
    @JsonProperty("active_code")
    private String activeCode;
    private Integer type;
    private Integer status;
    @JsonProperty("userid")
    private String userId;
    @JsonProperty("create_time")
    private Long createTime;
    @JsonProperty("active_time")
    private Long activeTime;
    @JsonProperty("expire_time")
    private Long expireTime;
    @JsonProperty("merge_info")
    private MergeInfoDto mergeInfo;
    @JsonProperty("share_info")
    private ShareInfoDto shareInfo;
}
