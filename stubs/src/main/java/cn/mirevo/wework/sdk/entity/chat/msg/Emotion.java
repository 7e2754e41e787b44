/* Stand-in for the WeChat Work SDK (outside code): the body of an archived Emotion message, read from WeChat's chat-archive JSON. */
package cn.mirevo.wework.sdk.entity.chat.msg;

import com.fasterxml.jackson.annotation.JsonAlias;
import lombok.Data;

@Data
public class Emotion {
    private String sdkfileid;
    private String md5sum;
    private Integer type;
    private Integer width;
    private Integer height;
    @JsonAlias("imagesize") private Integer imageSize;
}
