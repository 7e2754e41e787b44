/* Stand-in for the WeChat official-account SDK (outside code): the LOCATION event. */
package cn.mirevo.scrm.weixin.sdk.entity.message.event;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.BaseEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class LocationEvent extends BaseEvent {
    @JacksonXmlProperty(localName = "Latitude")
    private Double latitude;
    @JacksonXmlProperty(localName = "Longitude")
    private Double longitude;
    @JacksonXmlProperty(localName = "Precision")
    private Double precision;
}
