/*
 * Serializable holder for one corp's license state: auto-activation status, trial start and end,
 * when licenses were last checked, and a status code whose values are documented on the field.
 */
package com.syrizo.scrm.wework.license;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class CorpLicenseInfo implements Serializable {
    private static final long serialVersionUID = -7915413943668533689L;

    /**
     * 自动激活状态
     */
    private Integer autoActiveStatus;
    /**
     * 试用起始时间
     */
    private Date trailStartTime;
    /**
     * 试用结束时间
     */
    private Date trailEndTime;
    /**
     * 账号检查时间
     */
    private Date licenseCheckTime;
    /**
     * 1-启用中 2-将在【trailEndTime】后停用（试用版） 3-尚未开始使用（试用版） 4-已停用
     */
    private Integer licenseStatus;
}
