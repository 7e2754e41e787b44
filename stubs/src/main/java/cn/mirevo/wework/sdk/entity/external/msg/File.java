/* Stand-in for the WeChat Work SDK (outside code): a file attachment (uploaded media id). */
package cn.mirevo.wework.sdk.entity.external.msg;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class File {
    @JsonProperty("media_id")
    private String mediaId;
}
