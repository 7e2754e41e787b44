/* Stand-in for the WeChat Work SDK (outside code): the batch_job_result event of a corp. */
package cn.mirevo.wework.sdk.callback.corp.contact;

import cn.mirevo.wework.sdk.callback.corp.BaseCorpEvent;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JacksonXmlRootElement(localName = "xml")
public class BatchJobResult extends BaseCorpEvent {
    @JacksonXmlProperty(localName = "JobId")
    private String jobId;
    @JacksonXmlProperty(localName = "JobType")
    private String jobType;
}
