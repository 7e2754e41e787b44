/* Stand-in for the WeChat Work SDK (outside code): the body of send_welcome_msg: the event's welcome code, a text and up to 9 attachments. */
package cn.mirevo.wework.sdk.entity.external.welcome;

import cn.mirevo.wework.sdk.entity.external.msg.Attachment;
import cn.mirevo.wework.sdk.entity.external.msg.Text;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WelcomeMsg {
    @JsonProperty("welcome_code")
    private String welcomeCode;
    private Text text;
    private List<Attachment> attachments;
}
