/* Stand-in for the WeChat Work SDK (outside code): the change_external_tag delete event. */
package cn.mirevo.wework.sdk.callback.corp.external;

import cn.mirevo.wework.sdk.callback.agent.BaseAgentEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class DeleteExternalTag extends BaseAgentEvent {
    @JacksonXmlProperty(localName = "Id")
    private String id;
    @JacksonXmlProperty(localName = "TagType")
    private String tagType;
    @JacksonXmlProperty(localName = "StrategyId")
    private String strategyId;
}
