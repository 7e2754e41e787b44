/* Stand-in for the WeChat Work SDK (outside code): the body of an archived File message, read from WeChat's chat-archive JSON. */
package cn.mirevo.wework.sdk.entity.chat.msg;

import com.fasterxml.jackson.annotation.JsonAlias;
import lombok.Data;

@Data
public class File {
    private String sdkfileid;
    private String md5sum;
    private String filename;
    private String fileext;
    @JsonAlias("filesize") private Integer fileSize;
}
