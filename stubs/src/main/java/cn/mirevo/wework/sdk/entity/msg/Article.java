/* Stand-in for the WeChat Work SDK (outside code): one article of a news message. */
package cn.mirevo.wework.sdk.entity.msg;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class Article {
    private String title;
    private String description;
    private String url;
    @JsonProperty("picurl")
    private String picUrl;
}
