/*
 * Entity mapped to flow_inst_detail with an identity id. param and resp are kept as plain strings,
 * and spNo links the row to its approval number.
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
 * 发起的审批单：请求与企业微信的返回
 */
@Table(name = "flow_inst_detail")
@Getter
@Setter
public class FlowInstDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String templateId;

    /**
     * 审批单号
     */
    private String spNo;

    /**
     * Stored as a raw string; this class places no structure on it.
     */
    private String param;

    private String resp;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
