/* Stand-in for the WeChat Work SDK (outside code): a member's extra attributes (the extattr of user/get). */
package cn.mirevo.wework.sdk.entity.contact.user;

import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class ExtAttr {
    private List<Map<String, Object>> attrs;
}
