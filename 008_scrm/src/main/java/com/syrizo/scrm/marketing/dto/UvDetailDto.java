/*
 * One visitor row in a plan's visit report, holding profile fields from the latest visit together
 * with how many visits that visitor made.
 */
package com.syrizo.scrm.marketing.dto;

import java.util.Date;

import lombok.Data;

/**
 * 计划的一个访客：最近一次访问的信息和访问次数
 */
@Data
public class UvDetailDto {
    private String uniqId;

    private String nickName;

    private String headUrl;

    private Integer sex;

    private String country;

    private String province;

    private String city;

    private String contactId;

    private String customerNum;

    /** 最近访问时间 */
    private Date reportTime;

    /** 访问次数 */
    private Integer count;
}
