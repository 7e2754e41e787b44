/* Stand-in for the WeChat Work SDK (outside code): the delete_user contact event. */
package cn.mirevo.wework.sdk.callback.corp.contact;

import cn.mirevo.wework.sdk.callback.corp.BaseCorpEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class DeleteUser extends BaseCorpEvent {
    @JacksonXmlProperty(localName = "UserID")
    private String userId;
    @JacksonXmlProperty(localName = "OpenUserID")
    private String openUserId;
}
