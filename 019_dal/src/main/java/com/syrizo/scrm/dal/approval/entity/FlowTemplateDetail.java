/*
 * Entity mapped to flow_template_detail with an identity id.
 * FlowTemplateDetailMapper.selectByTmeplateId reads it by bizId and templateId, and templateInfo
 * holds the fetched details as a string.
 */
package com.syrizo.scrm.dal.approval.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 商家配置的企业微信审批模板，及拉取的模板信息
 */
@Table(name = "flow_template_detail")
@Getter
@Setter
public class FlowTemplateDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /**
     * FlowTemplateType
     */
    private Integer templateType;

    /**
     * Used together with bizId by selectByTmeplateId to find the row.
     */
    private String templateId;

    /**
     * 模板详情 JSON
     */
    private String templateInfo;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
