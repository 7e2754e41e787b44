/* Stand-in for the WeChat Work SDK (outside code): the provider batch_job_result callback. */
package cn.mirevo.wework.sdk.callback.provider;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;

@Data
@JacksonXmlRootElement(localName = "xml")
public class BatchJobResult {
    @JacksonXmlProperty(localName = "ServiceCorpId")
    private String serviceCorpId;
    @JacksonXmlProperty(localName = "InfoType")
    private String infoType;
    @JacksonXmlProperty(localName = "TimeStamp")
    private Long timestamp;
    @JacksonXmlProperty(localName = "AuthCorpId")
    private String authCorpId;
    @JacksonXmlProperty(localName = "JobId")
    private String jobId;
    @JacksonXmlProperty(localName = "JobType")
    private String jobType;
}
