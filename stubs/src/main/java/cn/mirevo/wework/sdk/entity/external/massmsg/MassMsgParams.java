/* Stand-in for the WeChat Work SDK (outside code): the body of add_msg_template: chat type (single or group), the sending member, the contacts (single only), a text and attachments. */
package cn.mirevo.wework.sdk.entity.external.massmsg;

import cn.mirevo.wework.sdk.entity.external.msg.Attachment;
import cn.mirevo.wework.sdk.entity.external.msg.Text;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MassMsgParams {
    @JsonProperty("chat_type")
    private String chatType;
    @JsonProperty("external_userid")
    private List<String> externalUserId;
    private String sender;
    private Text text;
    private List<Attachment> attachments;
}
