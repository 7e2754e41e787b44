/* Stand-in for the WeChat official-account / mini-program SDK (outside code): the AppletNameAuditEvent data object. */
package cn.mirevo.scrm.weixin.sdk.entity.message.event;

import lombok.Data;

@Data
public class AppletNameAuditEvent {
    private String nickname;
    private String reason;
    private Integer ret;
}
