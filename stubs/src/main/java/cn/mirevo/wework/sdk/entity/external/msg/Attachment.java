/* Stand-in for the WeChat Work SDK (outside code): one attachment of a customer message (welcome or mass message), as WeChat's JSON carries it. */
package cn.mirevo.wework.sdk.entity.external.msg;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Attachment {
    @JsonProperty("msgtype")
    private String msgType;
    private Image image;
    private Link link;
    @JsonProperty("miniprogram")
    private MiniProgram miniProgram;
    private Video video;
    private File file;
}
