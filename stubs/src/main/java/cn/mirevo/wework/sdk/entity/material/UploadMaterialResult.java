/* Stand-in for the WeChat Work SDK (outside code): the answer of media/upload (a temporary material). */
package cn.mirevo.wework.sdk.entity.material;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class UploadMaterialResult {
    private String type;
    @JsonProperty("media_id")
    private String mediaId;
}
