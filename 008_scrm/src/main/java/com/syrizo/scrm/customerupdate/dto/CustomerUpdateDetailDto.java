/*
 * Holds what a validated customer row should change; a customer is matched by unionid or mobile,
 * and every other null field means leave unchanged. checkNeedUpdateFieldsIsNull lets callers skip
 * rows that match a customer but carry nothing to write, and matchByMobile records that the mobile
 * fallback found the customer.
 */
package com.syrizo.scrm.customerupdate.dto;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 一个校验通过的客户要同步更新的内容；为空的字段不更新
 */
@Data
public class CustomerUpdateDetailDto {

    /**
     * Id of the task detail row this update came from.
     */
    private Long taskDetailId;

    /**
     * 匹配客户用：unionid、手机号
     */
    private String unionid;

    private String mobile;

    private String remarkName;

    private String customerName;

    private String description;

    private Long stageId;

    private String stageName;

    private Long channelId;

    private String channelNum;

    private String channelName;

    /**
     * 互通手机号
     */
    private String communicationMobile;

    private Long marketUserId;

    private Long bindingUserId;

    /**
     * Tag ids to apply; null and empty both count as no tag change.
     */
    private List<String> tagIds;

    private String p1;

    private String p2;

    private String p3;

    private String p4;

    private String p5;

    private String p6;

    private String p7;

    private String p8;

    private String p9;

    private String p10;

    private String p11;

    private String p12;

    private String p13;

    private String p14;

    private String p15;

    private String p16;

    private String p17;

    private String p18;

    private String p19;

    private String p20;

    /**
     * 没有按unionid找到、按手机号匹配到的客户
     */
    private Boolean matchByMobile = Boolean.FALSE;

    /**
     * 要更新的字段（匹配用的unionid、手机号之外）是否都为空
     */
    public boolean checkNeedUpdateFieldsIsNull() {
        // stageName, channelNum and channelName are not checked, so a row holding only those still
        // counts as empty. tagIds counts as empty when null or an empty list. An empty string in
        // p1 is not null, so it counts as a value to update. Example: only p3 set gives false;
        // only unionid and mobile set gives true.
        return remarkName == null && customerName == null && description == null && stageId == null && channelId == null
                && communicationMobile == null && marketUserId == null && bindingUserId == null
                && CollectionUtils.isEmpty(tagIds)
                && p1 == null && p2 == null && p3 == null && p4 == null && p5 == null && p6 == null && p7 == null && p8 == null && p9 == null && p10 == null && p11 == null && p12 == null && p13 == null && p14 == null && p15 == null && p16 == null && p17 == null && p18 == null && p19 == null && p20 == null;
    }
}
