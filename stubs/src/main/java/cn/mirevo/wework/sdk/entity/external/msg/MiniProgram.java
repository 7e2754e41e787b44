/* Stand-in for the WeChat Work SDK (outside code): a mini-program attachment. */
package cn.mirevo.wework.sdk.entity.external.msg;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class MiniProgram {
    private String title;
    @JsonProperty("pic_media_id")
    private String picMediaId;
    @JsonProperty("appid")
    private String appId;
    private String page;
}
