/* Stand-in for the WeChat Work SDK (outside code): the common fields of a suite callback. */
package cn.mirevo.wework.sdk.callback.suite;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Data;

@Data
public class BaseSuiteEvent {
    @JacksonXmlProperty(localName = "SuiteId")
    private String suiteId;
    @JacksonXmlProperty(localName = "InfoType")
    private String infoType;
    @JacksonXmlProperty(localName = "TimeStamp")
    private Long timestamp;
    @JacksonXmlProperty(localName = "AuthCorpId")
    private String authCorpId;
    @JacksonXmlProperty(localName = "ChangeType")
    private String changeType;
}
