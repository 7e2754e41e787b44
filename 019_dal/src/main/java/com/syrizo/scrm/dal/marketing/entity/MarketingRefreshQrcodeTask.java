/*
 * Maps one refresh job in marketing_refresh_qrcode_task for the MarketingQrcode row named by
 * marketingQrcodeId. The job has its own isSync flag and error text, kept apart from the code's
 * own sync columns.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 活码刷新任务（部门或成员变更后重新同步活码的成员）
 */
@Table(name = "marketing_refresh_qrcode_task")
@Getter
@Setter
public class MarketingRefreshQrcodeTask {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long marketingQrcodeId;

    private Integer isSync;

    private String syncErrorMsg;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
