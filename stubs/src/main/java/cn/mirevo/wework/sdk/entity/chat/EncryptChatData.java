/* Stand-in for the WeChat Work SDK (outside code): one archived message as the archive hands it out, still encrypted. */
package cn.mirevo.wework.sdk.entity.chat;

import com.fasterxml.jackson.annotation.JsonAlias;
import lombok.Data;

@Data
public class EncryptChatData {
    private Long seq;
    @JsonAlias("msgid")
    private String msgId;
    @JsonAlias("publickey_ver")
    private Integer publickeyVer;
    @JsonAlias("encrypt_random_key")
    private String encryptRandomKey;
    @JsonAlias("encrypt_chat_msg")
    private String encryptChatMsg;
}
