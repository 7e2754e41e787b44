/* Stand-in for the WeChat mini-shop SDK (outside code): register and audit state of a shop being opened. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import lombok.Data;

@Data
public class CheckAuditStatusData {
    private Integer registerStatus;
    private Integer merchantInfoStatus;
    private Integer acctVerifyStatus;
    private Integer basicInfoStatus;
    private Integer paySignStatus;
    private String registerAppId;
    private String auditRejectReasons;
    private String legalValidationUrl;
    private String signUrl;
}
