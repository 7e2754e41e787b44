/* Stand-in for the WeChat official-account SDK (outside code): an incoming text message. */
package cn.mirevo.scrm.weixin.sdk.entity.message.req;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class TextReqMsg extends BaseReqMsg {
    @JacksonXmlProperty(localName = "Content")
    private String content;
}
