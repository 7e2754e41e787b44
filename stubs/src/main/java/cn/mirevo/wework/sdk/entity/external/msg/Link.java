/* Stand-in for the WeChat Work SDK (outside code): a link attachment. */
package cn.mirevo.wework.sdk.entity.external.msg;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Link {
    private String title;
    @JsonProperty("picurl")
    private String picUrl;
    private String desc;
    private String url;
}
