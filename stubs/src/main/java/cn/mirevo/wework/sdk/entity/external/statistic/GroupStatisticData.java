/* Stand-in for the WeChat Work SDK (outside code): group chat figures of an owner. */
package cn.mirevo.wework.sdk.entity.external.statistic;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class GroupStatisticData {
    @JsonProperty("new_chat_cnt")
    private Integer newChatCnt;
    @JsonProperty("chat_total")
    private Integer chatTotal;
    @JsonProperty("chat_has_msg")
    private Integer chatHasMsg;
    @JsonProperty("new_member_cnt")
    private Integer newMemberCnt;
    @JsonProperty("member_total")
    private Integer memberTotal;
    @JsonProperty("member_has_msg")
    private Integer memberHasMsg;
    @JsonProperty("msg_total")
    private Integer msgTotal;
}
