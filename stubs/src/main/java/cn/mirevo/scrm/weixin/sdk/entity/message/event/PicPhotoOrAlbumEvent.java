/* Stand-in for the WeChat official-account SDK (outside code): the pic_photo_or_album menu event. */
package cn.mirevo.scrm.weixin.sdk.entity.message.event;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.BaseEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class PicPhotoOrAlbumEvent extends BaseEvent {
    @JacksonXmlProperty(localName = "EventKey")
    private String eventKey;
}
