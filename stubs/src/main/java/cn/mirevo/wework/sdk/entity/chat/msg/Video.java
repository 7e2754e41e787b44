/* Stand-in for the WeChat Work SDK (outside code): the body of an archived Video message, read from WeChat's chat-archive JSON. */
package cn.mirevo.wework.sdk.entity.chat.msg;

import com.fasterxml.jackson.annotation.JsonAlias;
import lombok.Data;

@Data
public class Video {
    private String sdkfileid;
    private String md5sum;
    @JsonAlias("filesize") private Integer fileSize;
    @JsonAlias("play_length") private Integer playLength;
}
