/* Stand-in for the WeChat official-account SDK (outside code): the CLICK menu event. */
package cn.mirevo.scrm.weixin.sdk.entity.message.event.menu;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.BaseEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class ClickEvent extends BaseEvent {
    @JacksonXmlProperty(localName = "EventKey")
    private String eventKey;
}
