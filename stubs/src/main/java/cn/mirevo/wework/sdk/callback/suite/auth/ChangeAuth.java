/* Stand-in for the WeChat Work SDK (outside code): the suite's change_auth callback. */
package cn.mirevo.wework.sdk.callback.suite.auth;

import cn.mirevo.wework.sdk.callback.suite.BaseSuiteEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ChangeAuth extends BaseSuiteEvent {
    @JacksonXmlProperty(localName = "AuthCode")
    private String authCode;
    @JacksonXmlProperty(localName = "State")
    private String state;
}
