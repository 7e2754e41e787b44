/* Stand-in for the WeChat Work SDK (outside code): the customer_start_chat event of an acquisition link. */
package cn.mirevo.wework.sdk.callback.corp.external;

import cn.mirevo.wework.sdk.callback.agent.BaseAgentEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class CustomerStartChat extends BaseAgentEvent {
    @JacksonXmlProperty(localName = "UserID")
    private String userId;
    @JacksonXmlProperty(localName = "ExternalUserID")
    private String externalUserId;
    @JacksonXmlProperty(localName = "ExternalContactId")
    private String externalContactId;
    @JacksonXmlProperty(localName = "LinkId")
    private String linkId;
    @JacksonXmlProperty(localName = "State")
    private String state;
}
