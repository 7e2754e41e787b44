/* Stand-in for the WeChat Work SDK (outside code): the create_user contact event. */
package cn.mirevo.wework.sdk.callback.corp.contact;

import cn.mirevo.wework.sdk.callback.corp.BaseCorpEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class CreateUser extends BaseCorpEvent {
    @JacksonXmlProperty(localName = "UserID")
    private String userId;
    @JacksonXmlProperty(localName = "Name")
    private String name;
    @JacksonXmlProperty(localName = "Department")
    private String department;
    @JacksonXmlProperty(localName = "Mobile")
    private String mobile;
    @JacksonXmlProperty(localName = "Position")
    private String position;
    @JacksonXmlProperty(localName = "Gender")
    private Integer gender;
    @JacksonXmlProperty(localName = "Email")
    private String email;
    @JacksonXmlProperty(localName = "Status")
    private Integer status;
    @JacksonXmlProperty(localName = "Avatar")
    private String avatar;
    @JacksonXmlProperty(localName = "Alias")
    private String alias;
    @JacksonXmlProperty(localName = "OpenUserID")
    private String openUserId;
}
