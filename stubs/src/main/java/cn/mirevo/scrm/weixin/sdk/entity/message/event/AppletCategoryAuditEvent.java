/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the AppletCategoryAuditEvent data object. */
package cn.mirevo.scrm.weixin.sdk.entity.message.event;

import lombok.Data;

@Data
public class AppletCategoryAuditEvent {
    private String reason;
    private Integer ret;
    private String toUserName;
}
