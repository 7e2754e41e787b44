/* Stand-in for the WeChat Work SDK (outside code): the suite reset_permanent_code callback. */
package cn.mirevo.wework.sdk.callback.suite.auth;

import cn.mirevo.wework.sdk.callback.suite.BaseSuiteEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class ResetPermanentCode extends BaseSuiteEvent {
    @JacksonXmlProperty(localName = "AuthCode")
    private String authCode;
}
