/* Stand-in for the WeChat Work SDK (outside code): the add_half_external_contact event. */
package cn.mirevo.wework.sdk.callback.corp.external;

import cn.mirevo.wework.sdk.callback.agent.BaseAgentEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class AddHalfExternalContact extends BaseAgentEvent {
    @JacksonXmlProperty(localName = "UserID")
    private String userId;
    @JacksonXmlProperty(localName = "ExternalUserID")
    private String externalUserId;
    @JacksonXmlProperty(localName = "State")
    private String state;
    @JacksonXmlProperty(localName = "WelcomeCode")
    private String welcomeCode;
}
