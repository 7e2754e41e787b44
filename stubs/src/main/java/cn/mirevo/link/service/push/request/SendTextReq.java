/* Stand-in for the link service's push requests (outside code): a text. */
package cn.mirevo.link.service.push.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SendTextReq extends BaseSendReq {
    private String textContent;
}
