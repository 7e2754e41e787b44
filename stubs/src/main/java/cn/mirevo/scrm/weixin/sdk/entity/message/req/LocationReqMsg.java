/* Stand-in for the WeChat official-account SDK (outside code): an incoming location message. */
package cn.mirevo.scrm.weixin.sdk.entity.message.req;

import cn.mirevo.scrm.weixin.sdk.entity.message.req.BaseReqMsg;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class LocationReqMsg extends BaseReqMsg {
    @JacksonXmlProperty(localName = "Location_X")
    private Double locationX;
    @JacksonXmlProperty(localName = "Location_Y")
    private Double locationY;
    @JacksonXmlProperty(localName = "Scale")
    private Integer scale;
    @JacksonXmlProperty(localName = "Label")
    private String label;
}
