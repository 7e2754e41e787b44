/*
 * Maps one row of sms_template: a merchant's (bizId) SMS template with its text, signature, bjy
 * template id and audit status. Lombok generates accessors, a builder and both constructors, so
 * rows can be built fluently and still be created empty by the mapper.
 */
package com.syrizo.scrm.dal.sms.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 短信模板
 */
@Table(name = "sms_template")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SmsTemplate {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private String name;

    private String content;

    /** 短信签名 */
    private String signatureId;

    /** 短信平台的模板id */
    private String bjyTemplateId;

    /** 审核状态 0-待审核 1-通过 2-未通过 */
    private Integer auditStatus;

    /** 获客链接编号的 JSON 数组 */
    private String weworkAcquisitionLinks;

    /**
     * Deletion flag; SmsTemplateMapper.queryList returns only rows not flagged, and
     * SmsTemplateCriteria can filter on it directly.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
