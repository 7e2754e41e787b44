/*
 * Callback payload holding a net school's domain, partner ID, opening status and the enterprise it
 * belongs to.
 */
package com.syrizo.scrm.system.dto.request;

import lombok.Data;

@Data
public class NetSchoolCallbackDto {

    /**
     * 网校域名
     */
    private String netSchoolDomain;

    /**
     * 网校对接ID
     */
    private String partnerId;

    /**
     * 开通状态
     */
    private Integer openNetSchool;

    /**
     * 企业ID
     */
    private Long bizId;

}
