/* Stand-in for the link service's conversation requests (outside code): publishes a chat room notice. */
package cn.mirevo.link.service.conversation.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class PublishNoticeReq extends ConversationBaseDto {
    private String roomNotice;
}
