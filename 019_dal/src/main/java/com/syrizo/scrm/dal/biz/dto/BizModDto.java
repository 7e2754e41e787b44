/*
 * Carries the fields that BusinessCustomerMapper.editBizCustomer writes back when a merchant is
 * edited.
 */
package com.syrizo.scrm.dal.biz.dto;

import java.util.Date;

import lombok.Data;

/**
 * 编辑商户时写回的字段
 */
@Data
public class BizModDto {

    private Long id;

    private Integer type;

    private Integer numCount;

    private Date expireDate;

    private Integer status;

    /** 逗号分隔的套餐 id */
    private String pkgIds;

    /** 逗号分隔的已初始化套餐 id */
    private String initPkgIds;
}
