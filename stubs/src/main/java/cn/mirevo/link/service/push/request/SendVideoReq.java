/* Stand-in for the link service's push requests (outside code): a video. */
package cn.mirevo.link.service.push.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SendVideoReq extends BaseSendReq {
    private String videoUrl;
}
