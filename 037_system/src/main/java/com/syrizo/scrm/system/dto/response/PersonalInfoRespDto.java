/*
 * Combines the logged-in person's name, avatar and last login with their corp's names, location,
 * industry, scale and authorization time in one response.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.Date;

import lombok.Data;

/**
 * 个人信息及所在企业
 */
@Data
public class PersonalInfoRespDto {

    private String name;

    private String avatar;

    private Date lastLoginDate;

    private String corpId;

    private String corpName;

    private String corpFullName;

    private String location;

    /**
     * 行业-子行业
     */
    private String corpIndustry;

    private String corpScale;

    /**
     * 企业授权时间
     */
    private Date createTime;
}
