/* Stand-in for the WeChat Work SDK (outside code): the text part of a customer message. */
package cn.mirevo.wework.sdk.entity.external.msg;

import lombok.Data;

@Data
public class Text {
    private String content;
}
