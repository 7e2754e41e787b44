/* Stand-in for the WeChat Work SDK (outside code): an image attachment (an uploaded media id or a picture URL). */
package cn.mirevo.wework.sdk.entity.external.msg;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Image {
    @JsonProperty("media_id")
    private String mediaId;
    @JsonProperty("pic_url")
    private String picUrl;
}
