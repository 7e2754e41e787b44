/* Stand-in for the WeChat Work SDK (outside code): the body of an archived Card message, read from WeChat's chat-archive JSON. */
package cn.mirevo.wework.sdk.entity.chat.msg;

import com.fasterxml.jackson.annotation.JsonAlias;
import lombok.Data;

@Data
public class Card {
    @JsonAlias("corpname") private String corpName;
    private String userid;
}
