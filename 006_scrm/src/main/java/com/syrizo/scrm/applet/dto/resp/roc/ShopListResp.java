/*
 * A row in the applet list. It holds the owning corp, the applet id and name, and the template id.
 * It also holds the audit and release states, each with its timestamps.
 */
package com.syrizo.scrm.applet.dto.resp.roc;

import java.util.Date;

import lombok.Data;

@Data
public class ShopListResp {

    private String corpId;

    private String corpName;

    private String appId;

    private String shopName;

    private String templateId;

    private Integer auditStatus;

    private String auditReason;

    private Date auditFailTime;

    private Date auditDelayTime;

    private Integer releaseStatus;

    private Date releaseTime;

}
