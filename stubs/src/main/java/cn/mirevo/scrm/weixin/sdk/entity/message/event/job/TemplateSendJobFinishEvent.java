/* Stand-in for the WeChat official-account SDK (outside code): the TEMPLATESENDJOBFINISH event. */
package cn.mirevo.scrm.weixin.sdk.entity.message.event.job;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.BaseEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class TemplateSendJobFinishEvent extends BaseEvent {
    @JacksonXmlProperty(localName = "MsgID")
    private Long msgId;
    @JacksonXmlProperty(localName = "Status")
    private String status;
}
