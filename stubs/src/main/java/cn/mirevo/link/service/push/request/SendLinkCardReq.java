/* Stand-in for the link service's push requests (outside code): a link card. */
package cn.mirevo.link.service.push.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SendLinkCardReq extends BaseSendReq {
    private String title;
    private String desc;
    private String url;
    private String iconUrl;
}
