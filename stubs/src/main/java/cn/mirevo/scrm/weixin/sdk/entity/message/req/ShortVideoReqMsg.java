/* Stand-in for the WeChat official-account SDK (outside code): an incoming short video message. */
package cn.mirevo.scrm.weixin.sdk.entity.message.req;

import cn.mirevo.scrm.weixin.sdk.entity.message.req.BaseReqMsg;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class ShortVideoReqMsg extends BaseReqMsg {
    @JacksonXmlProperty(localName = "MediaId")
    private String mediaId;
    @JacksonXmlProperty(localName = "ThumbMediaId")
    private String thumbMediaId;
}
