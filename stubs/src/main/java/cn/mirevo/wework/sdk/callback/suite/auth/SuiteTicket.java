/* Stand-in for the WeChat Work SDK (outside code): the suite_ticket callback a suite receives every ten minutes. */
package cn.mirevo.wework.sdk.callback.suite.auth;

import cn.mirevo.wework.sdk.callback.suite.BaseSuiteEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SuiteTicket extends BaseSuiteEvent {
    @JacksonXmlProperty(localName = "SuiteTicket")
    private String suiteTicket;
}
