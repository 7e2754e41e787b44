/* Stand-in for the WeChat Work SDK (outside code): the update_party contact event. */
package cn.mirevo.wework.sdk.callback.corp.contact;

import cn.mirevo.wework.sdk.callback.corp.BaseCorpEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class UpdateParty extends BaseCorpEvent {
    @JacksonXmlProperty(localName = "Id")
    private Integer id;
    @JacksonXmlProperty(localName = "Name")
    private String name;
    @JacksonXmlProperty(localName = "ParentId")
    private Integer parentId;
}
