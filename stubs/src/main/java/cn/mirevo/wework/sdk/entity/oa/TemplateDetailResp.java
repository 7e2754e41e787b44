/* Stand-in for the WeChat Work SDK (outside code): the answer of WeChat's oa/gettemplatedetail. */
package cn.mirevo.wework.sdk.entity.oa;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import lombok.Data;

@Data
public class TemplateDetailResp {
    @JsonProperty("template_names")
    private List<Text> templateNames;
    @JsonProperty("template_content")
    private TemplateContent templateContent;
}
