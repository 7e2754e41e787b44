/* Stand-in for the WeChat Work SDK (outside code): the update_tag contact event. */
package cn.mirevo.wework.sdk.callback.corp.contact;

import cn.mirevo.wework.sdk.callback.corp.BaseCorpEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class UpdateTag extends BaseCorpEvent {
    @JacksonXmlProperty(localName = "TagId")
    private Integer tagId;
    @JacksonXmlProperty(localName = "AddUserItems")
    private String addUserItems;
    @JacksonXmlProperty(localName = "DelUserItems")
    private String delUserItems;
    @JacksonXmlProperty(localName = "AddPartyItems")
    private String addPartyItems;
    @JacksonXmlProperty(localName = "DelPartyItems")
    private String delPartyItems;
}
