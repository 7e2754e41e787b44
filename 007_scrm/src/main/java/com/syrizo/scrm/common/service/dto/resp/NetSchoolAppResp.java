/*
 * Serializable Lombok data holder for a net school's switch, domain and partner id, plus one extra
 * Boolean flag.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 网校信息
 */
@Data
public class NetSchoolAppResp implements Serializable {

    /**
     * 网校开关
     */
    private Integer isOpen;
    /**
     * 网校域名
     */
    private String netSchoolDomain;
    /**
     * 网校合作id
     */
    private String netSchoolPartnerId;

    /**
     * Boxed Boolean, so it stays null when unset instead of defaulting to false.
     */
    private Boolean isCanInvokeNetSchoolInterface;
}
