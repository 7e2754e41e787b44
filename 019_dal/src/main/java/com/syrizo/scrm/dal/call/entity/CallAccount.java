/*
 * Table row in call_account for one outbound-call line, whose id the database assigns on insert.
 * Seat rows in call_account_seat and merchant usage rows in call_account_using point back here
 * through callAccountId.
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
 * 外呼线路：供应商的一个外呼账号及其配置
 */
@Table(name = "call_account")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallAccount {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    /** 外呼供应商，见 CallOutTypeEnum */
    private Integer supplierType;

    /** 外呼模式，见 ApiTypeEnum */
    private Integer wayType;

    /** 线路账号（账号名、appId 或呼叫线路） */
    private String wayAccount;

    /** 线路配置 JSON */
    private String configJson;

    /** 启用：1，禁用：0 */
    private Integer isEnabled;

    /** 运营账号 */
    private String createBy;

    private Date createTime;

    private String updateBy;

    private Date updateTime;
}
