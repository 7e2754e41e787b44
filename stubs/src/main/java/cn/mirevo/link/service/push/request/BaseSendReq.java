/* Stand-in for the link service's push requests (outside code): a message a member's phone sends; type 0 to a contact, 1 to a chat room. */
package cn.mirevo.link.service.push.request;

import cn.mirevo.link.common_dto.dto.BaseRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class BaseSendReq extends BaseRequest {
    private Integer type;
    private String targetId;
}
