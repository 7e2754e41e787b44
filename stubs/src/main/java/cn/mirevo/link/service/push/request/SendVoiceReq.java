/* Stand-in for the link service's push requests (outside code): a voice message. */
package cn.mirevo.link.service.push.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SendVoiceReq extends BaseSendReq {
    private String voiceUrl;
    private Integer voiceTime;
}
