/* Stand-in for the WeChat Work SDK (outside code): the body of WeChat's oa/gettemplatedetail. */
package cn.mirevo.wework.sdk.api.req;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class OaTemplateDetailReq {
    @JsonProperty("template_id")
    private String templateId;
}
