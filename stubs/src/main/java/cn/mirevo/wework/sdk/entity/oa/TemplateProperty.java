/* Stand-in for the WeChat Work SDK (outside code): the properties of an approval template's control. */
package cn.mirevo.wework.sdk.entity.oa;

import java.util.List;
import lombok.Data;

@Data
public class TemplateProperty {
    /** The control's type (Text, Textarea, ...). */
    private String control;
    private String id;
    /** The title in each language. */
    private List<Text> title;
    /** 1: a value is required. */
    private Integer require;
}
