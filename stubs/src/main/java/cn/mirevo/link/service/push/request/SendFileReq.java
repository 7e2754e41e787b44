/* Stand-in for the link service's push requests (outside code): a file. */
package cn.mirevo.link.service.push.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class SendFileReq extends BaseSendReq {
    private String fileUrl;
    private String title;
}
