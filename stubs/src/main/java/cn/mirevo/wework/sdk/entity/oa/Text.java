/* Stand-in for the WeChat Work SDK (outside code): a text of an approval template in one language. */
package cn.mirevo.wework.sdk.entity.oa;

import lombok.Data;

@Data
public class Text {
    private String text;
    private String lang;
}
