/* Stand-in for the WeChat Work SDK (outside code): the controls of an approval template. */
package cn.mirevo.wework.sdk.entity.oa;

import java.util.List;
import lombok.Data;

@Data
public class TemplateContent {
    private List<Control> controls;
}
