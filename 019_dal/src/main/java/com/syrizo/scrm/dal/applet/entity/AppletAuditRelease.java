/*
 * Maps a row of applet_audit_release, one audit and release record of an applet. It holds the
 * code-commit, audit and release statuses together with their times, reasons and feedback; @Data
 * generates its accessors.
 */
package com.syrizo.scrm.dal.applet.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "applet_audit_release")
public class AppletAuditRelease {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * This applet id is a String, unlike the Long appId of app bindings; AppletAuditReleaseMapper
     * looks records up by it.
     */
    private String appId;
    private Date auditDelayTime;
    private Date auditFailTime;
    private String auditReason;
    private Long bizId;
    private String commitCodeReason;
    private Integer commitCodeStatus;
    private Long createBy;
    private Date createTime;
    private String feedbackInfo;
    private String feedbackStuff;
    private Integer isDeleted;
    private Integer releaseStatus;
    private Date releaseTime;
    private String templateId;
    private Integer auditStatus;
    private String corpId;
}
