/* Stand-in for the WeChat Work SDK (outside code): the value of one control of an approval form; name is the control's title, matched by the caller. */
package cn.mirevo.wework.sdk.api.req;

import cn.mirevo.wework.sdk.entity.oa.Value;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

@Data
public class Content {
    @JsonIgnore
    private String name;
    /** The control's type (Text, Textarea, ...). */
    private String control;
    /** The control's id in the template. */
    private String id;
    /** 1: the template requires a value. */
    @JsonIgnore
    private Integer require;
    private Value value;

    /** A control needs its type and id; a required one needs a text value. */
    public void validate() {
        if (control == null || control.isEmpty() || id == null || id.isEmpty()) {
            throw new IllegalArgumentException(name + "的控件类型和控件id不能为空");
        }
        if (Integer.valueOf(1).equals(require) && (value == null || value.getText() == null || value.getText().trim().isEmpty())) {
            throw new IllegalArgumentException(name + "为必填字段,不能为空");
        }
    }
}
