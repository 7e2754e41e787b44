/*
 * Table row in call_account_using linking a merchant (bizId, bizName) to an outbound line
 * (callAccountId), together with the number of seats opened for it.
 */
package com.syrizo.scrm.dal.call.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 商户使用的外呼线路及开通的坐席数
 */
@Table(name = "call_account_using")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallAccountUsing {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String bizName;

    private Long callAccountId;

    /** 外呼模式，见 ApiTypeEnum */
    private Integer wayType;

    /** 开通坐席数 */
    private Integer openSeatCount;

    /**
     * In CallAccount the creator fields hold account name strings; the audit fields here hold
     * numeric user ids instead.
     */
    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
