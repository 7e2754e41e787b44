/* Stand-in for the WeChat Work SDK (outside code): an app location message. */
package cn.mirevo.wework.sdk.callback.agent.msg;

import cn.mirevo.wework.sdk.callback.agent.BaseAgentMsg;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class LocationMsg extends BaseAgentMsg {
    @JacksonXmlProperty(localName = "Location_X")
    private String locationX;
    @JacksonXmlProperty(localName = "Location_Y")
    private String locationY;
    @JacksonXmlProperty(localName = "Scale")
    private Integer scale;
    @JacksonXmlProperty(localName = "Label")
    private String label;
    @JacksonXmlProperty(localName = "MsgId")
    private Long msgId;
}
