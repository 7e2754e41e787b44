/* Stand-in for the WeChat Work SDK (outside code): the transfer_fail event. */
package cn.mirevo.wework.sdk.callback.corp.external;

import cn.mirevo.wework.sdk.callback.agent.BaseAgentEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class TransferFail extends BaseAgentEvent {
    @JacksonXmlProperty(localName = "UserID")
    private String userId;
    @JacksonXmlProperty(localName = "ExternalUserID")
    private String externalUserId;
    @JacksonXmlProperty(localName = "FailReason")
    private String failReason;
}
