/* Stand-in for the WeChat Work SDK (outside code): one day of get_user_behavior_data: stat_time in seconds, reply figures absent on days without chats. */
package cn.mirevo.wework.sdk.entity.external.statistic;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class BehaviorData {
    @JsonProperty("stat_time")
    private Long statTime;
    @JsonProperty("chat_cnt")
    private Integer chatCnt;
    @JsonProperty("message_cnt")
    private Integer messageCnt;
    @JsonProperty("reply_percentage")
    private Float replyPercentage;
    @JsonProperty("avg_reply_time")
    private Integer avgReplyTime;
    @JsonProperty("negative_feedback_cnt")
    private Integer negativeFeedbackCnt;
    @JsonProperty("new_apply_cnt")
    private Integer newApplyCnt;
    @JsonProperty("new_contact_cnt")
    private Integer newContactCnt;
}
