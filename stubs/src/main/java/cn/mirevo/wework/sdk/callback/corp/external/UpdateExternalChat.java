/* Stand-in for the WeChat Work SDK (outside code): the change_external_chat update event. */
package cn.mirevo.wework.sdk.callback.corp.external;

import cn.mirevo.wework.sdk.callback.agent.BaseAgentEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class UpdateExternalChat extends BaseAgentEvent {
    @JacksonXmlProperty(localName = "ChatId")
    private String chatId;
    @JacksonXmlProperty(localName = "UpdateDetail")
    private String updateDetail;
    @JacksonXmlProperty(localName = "JoinScene")
    private Integer joinScene;
    @JacksonXmlProperty(localName = "QuitScene")
    private Integer quitScene;
    @JacksonXmlProperty(localName = "MemChangeCnt")
    private Integer memChangeCnt;
}
