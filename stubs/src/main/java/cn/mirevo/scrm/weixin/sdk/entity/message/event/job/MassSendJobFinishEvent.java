/* Stand-in for the WeChat official-account SDK (outside code): the MASSSENDJOBFINISH event. */
package cn.mirevo.scrm.weixin.sdk.entity.message.event.job;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.BaseEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class MassSendJobFinishEvent extends BaseEvent {
    @JacksonXmlProperty(localName = "MsgID")
    private Long msgId;
    @JacksonXmlProperty(localName = "Status")
    private String status;
    @JacksonXmlProperty(localName = "TotalCount")
    private Integer totalCount;
    @JacksonXmlProperty(localName = "FilterCount")
    private Integer filterCount;
    @JacksonXmlProperty(localName = "SentCount")
    private Integer sentCount;
    @JacksonXmlProperty(localName = "ErrorCount")
    private Integer errorCount;
}
