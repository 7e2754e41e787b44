/*
 * Carries a company's summary details: name, address, corporate account, service phone and tag,
 * plus its id, open corp id and org id. Lombok's @Data generates the accessors.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * @description: 公司概览信息
 */
@Data
public class OrgCompanyDetailDto implements Serializable {

    private String id;

    //公司名称
    private String companyName;

    //公司地址
    private String companyAddress;

    //对公账户
    private String corporateAccount;

    //客服电话
    private String customerServiceTel;

    //公司标记
    private String companyTag;

    private String openCorpId;

    private Long orgId;
}
