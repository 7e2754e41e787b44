package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 合同状态处理类
 */
@Data
public class ContractStatusDto implements Serializable {
    /**
     * 业务唯一标识
     */
    private Long bizId;

    /**
     * 合同id
     */
    private String contractId;

    /**
     * 企业签章状态, 1-已签署 4-企业员工已拒绝 7-已撤销
     */
    private Integer corpSignStatus;

    /**
     * 个人签章状态, 1-客户已签署 4-客户已拒绝 7-已撤销
     */
    private Integer personalSignStatus;

    /**
     * 是否已归档
     */
    private Integer isArchived;

    /**
     * 签署时间
     */
    private String signTime;

    /**
     * 合同签约状态 0:待企业填写 1:待获取企业签章 2:待个人填写 3:已完成 4:已拒签 5:签署中 6:已过期 7:已撤销
     */
    private Integer status;

}
