/*
 * Visitor profile and time from the latest visit report.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.util.Date;

import lombok.Data;

/**
 * 一个访客（uniqId）最近一次访问计划的上报
 */
@Data
public class PlanUvDetailDto {
    private String uniqId;

    private String nickName;

    private String headUrl;

    private Integer sex;

    private String country;

    private String province;

    private String city;

    private String contactId;

    private String customerNum;

    /**
     * Time of that latest report.
     */
    private Date reportTime;
}
