package com.syrizo.scrm.applet.dto.resp.audit;

import lombok.Data;

/**
 * Status codes here are plain Integers, so a missing value arrives as null rather than a default
 * of zero.
 */
@Data
public class AuditAndReleaseStatusResp {

    /**
     * 表示小程序提交审核的整体结果状态
     * 0：通过；1：失败；2：提交后延期；3：审核中；4：无提交审核记录；5: 提交申请主体变更；6:追加素材时主体不一致
     */
    private Integer auditStatus;

    /**
     * 审核失败原因
     */
    private String auditReason;

    /**
     * 审核失败时间
     */
    private String auditFailTime;

    /**
     * 提交审核后延期时间 时间戳格式
     */
    private String auditDelayTime;

    /**
     * 整体发布状态 0-未发布 1-已发布 2-运营中
     */
    private Integer releaseStatus;
}
