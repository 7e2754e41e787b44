/* Stand-in for the WeChat Work SDK (outside code): one control of an approval template. */
package cn.mirevo.wework.sdk.entity.oa;

import lombok.Data;

@Data
public class Control {
    private TemplateProperty property;
}
