/* Stand-in for the link service's conversation requests (outside code): an operation on a chat room. */
package cn.mirevo.link.service.conversation.request;

import cn.mirevo.link.common_dto.dto.BaseRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class ConversationBaseDto extends BaseRequest {
    private String chatRoomId;
}
