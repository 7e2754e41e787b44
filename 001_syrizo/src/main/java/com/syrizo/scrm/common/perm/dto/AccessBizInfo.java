/*
 * Serializable holder for the merchant fields that AccessPermitServiceImpl.getAccessBiz copies
 * from a business customer row.
 */
package com.syrizo.scrm.common.perm.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 当前登录用户所属商户
 */
@Data
public class AccessBizInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String corpId;
    private String name;
    private Integer status;
}
