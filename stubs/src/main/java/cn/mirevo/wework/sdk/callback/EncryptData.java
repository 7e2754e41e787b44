/* Stand-in for the WeChat Work SDK (outside code): the encrypted callback envelope. */
package cn.mirevo.wework.sdk.callback;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Data;

@Data
public class EncryptData {
    @JacksonXmlProperty(localName = "ToUserName")
    private String toUserName;
    @JacksonXmlProperty(localName = "AgentID")
    private Integer agentId;
    @JacksonXmlProperty(localName = "Encrypt")
    private String encrypt;
}
