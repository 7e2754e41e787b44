/* Stand-in for the WeChat Work SDK (outside code): one batch of archived messages. */
package cn.mirevo.wework.sdk.entity.chat;

import java.util.List;
import lombok.Data;

@Data
public class ChatData {
    private int errcode;
    private String errmsg;
    private List<EncryptChatData> chatdata;
}
