/* Stand-in for the WeChat Work SDK (outside code): the body of a text message. */
package cn.mirevo.wework.sdk.entity.msg;

import lombok.Data;

@Data
public class Text {
    private String content;
}
