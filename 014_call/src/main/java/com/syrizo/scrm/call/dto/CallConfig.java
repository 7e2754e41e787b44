package com.syrizo.scrm.call.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 外呼系统配置信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CallConfig {

    /**
     * 供应商类型
     */
    private Integer supplierType = 0;

    /**
     * 回呼域名地址
     */
    private String callbackHost = "";

    /**
     * 通话线路
     */
    private String callLine = "";
    /**
     * 有效日期
     */
    private String validDate ="";
    /**
     * 普通电话分机号
     */
    private String callAccountNum;

    /**
     * 网络电话分机号
     */
    private String webCallAccountNum;

    /**
     * 双呼分机号
     */
    private String doubleCallAccountNum;

    /**
     * 普通电话账号信息
     */
    private CallAccountConfig accountInfo;

    /**
     * 网络电话账号信息
     */
    private CallAccountConfig webCallAccountInfo;

    /**
     * 双呼账号信息
     */
    private CallAccountConfig doubleCallAccountInfo;

    /**
     * 网络电话费用信息
     */
    private WebCallFeeInfo webCallFeeInfo;

    /**
     * 普通电话费用信息
     */
    private CallFeeInfo callFeeInfo;

    /**
     * 双呼费用信息
     */
    private DoubleCallFeeInfo doubleCallFeeInfo;

    /**
     * 算费模式
     */
    private String wayType="";

    /**
     * ZTTH 普通电话费用信息
     */
    private CallFeeInfoZtth callFeeInfoZtth;


    /**
     * ZTTH 账号信息
     */
    private AccountInfoZtth accountInfoZtth;

}
