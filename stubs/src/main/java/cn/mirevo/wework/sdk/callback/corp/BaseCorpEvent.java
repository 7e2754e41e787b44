/* Stand-in for the WeChat Work SDK (outside code): the common fields of a corp (contact / customer) change event. */
package cn.mirevo.wework.sdk.callback.corp;

import cn.mirevo.wework.sdk.callback.agent.BaseAgentEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BaseCorpEvent extends BaseAgentEvent {
}
