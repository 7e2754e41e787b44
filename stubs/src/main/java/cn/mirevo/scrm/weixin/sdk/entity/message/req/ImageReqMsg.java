/* Stand-in for the WeChat official-account SDK (outside code): an incoming image message. */
package cn.mirevo.scrm.weixin.sdk.entity.message.req;

import cn.mirevo.scrm.weixin.sdk.entity.message.req.BaseReqMsg;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class ImageReqMsg extends BaseReqMsg {
    @JacksonXmlProperty(localName = "PicUrl")
    private String picUrl;
    @JacksonXmlProperty(localName = "MediaId")
    private String mediaId;
}
