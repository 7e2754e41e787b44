/* Stand-in for the WeChat official-account SDK (outside code): the unsubscribe event. */
package cn.mirevo.scrm.weixin.sdk.entity.message.event;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.BaseEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class UnsubscribeEvent extends BaseEvent {
    @JacksonXmlProperty(localName = "EventKey")
    private String eventKey;
}
