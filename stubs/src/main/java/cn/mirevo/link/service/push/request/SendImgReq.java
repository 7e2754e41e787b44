/* Stand-in for the link service's push requests (outside code): an image. */
package cn.mirevo.link.service.push.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SendImgReq extends BaseSendReq {
    private String imgUrl;
}
