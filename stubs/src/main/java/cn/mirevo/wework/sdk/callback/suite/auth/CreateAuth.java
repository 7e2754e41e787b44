/* Stand-in for the WeChat Work SDK (outside code): the suite create_auth callback. */
package cn.mirevo.wework.sdk.callback.suite.auth;

import cn.mirevo.wework.sdk.callback.suite.BaseSuiteEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class CreateAuth extends BaseSuiteEvent {
    @JacksonXmlProperty(localName = "AuthCode")
    private String authCode;
    @JacksonXmlProperty(localName = "State")
    private String state;
}
