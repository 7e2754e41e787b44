/* Stand-in for the WeChat Work SDK (outside code): a control's value in an approval form. */
package cn.mirevo.wework.sdk.entity.oa;

import lombok.Data;

@Data
public class Value {
    /** The value of a Text or Textarea control. */
    private String text;
}
