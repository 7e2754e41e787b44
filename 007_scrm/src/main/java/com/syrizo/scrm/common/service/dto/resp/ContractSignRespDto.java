package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 创建签署链接返回信息
 */
@Data
public class ContractSignRespDto implements Serializable {
    /**
     * 签署地址
     */
    private String signUrl;
    /**
     * 创建签署时间
     */
    private Date signUrlCreateTime;
    /**
     * 合同模板关联唯一标识
     */
    private String transactionNo;
}
