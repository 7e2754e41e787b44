/* Stand-in for the WeChat official-account SDK (outside code): an incoming link message. */
package cn.mirevo.scrm.weixin.sdk.entity.message.req;

import cn.mirevo.scrm.weixin.sdk.entity.message.req.BaseReqMsg;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class LinkReqMsg extends BaseReqMsg {
    @JacksonXmlProperty(localName = "Title")
    private String title;
    @JacksonXmlProperty(localName = "Description")
    private String description;
    @JacksonXmlProperty(localName = "Url")
    private String url;
}
