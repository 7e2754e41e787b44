/* Stand-in for the WeChat Work SDK (outside code): the body of an archived Revoke message, read from WeChat's chat-archive JSON. */
package cn.mirevo.wework.sdk.entity.chat.msg;

import com.fasterxml.jackson.annotation.JsonAlias;
import lombok.Data;

@Data
public class Revoke {
    @JsonAlias("pre_msgid") private String preMsgId;
}
