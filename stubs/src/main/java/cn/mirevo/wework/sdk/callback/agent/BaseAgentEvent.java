/* Stand-in for the WeChat Work SDK (outside code): the common fields of an app event callback. */
package cn.mirevo.wework.sdk.callback.agent;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BaseAgentEvent extends BaseAgentMsg {
    @JacksonXmlProperty(localName = "Event")
    private String event;
    @JacksonXmlProperty(localName = "ChangeType")
    private String changeType;
}
