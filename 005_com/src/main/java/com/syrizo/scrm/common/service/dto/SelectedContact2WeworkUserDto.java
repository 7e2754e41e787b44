/*
 * Carries one contact matched to a staff account, plus the staff accounts listed as available
 * senders; Lombok @Data generates its getters, setters, equals, hashCode and toString.
 */
package com.syrizo.scrm.common.service.dto;

import lombok.Data;

import java.util.List;

@Data
public class SelectedContact2WeworkUserDto {

    private String contactId;

    private String contactDigitId;

    /**
     * 好友名称
     */
    private String contactName;

    /**
     * 手机号 contact_num
     */
    private String customerNum;

    /**
     * 头像 contact_avatar
     */
    private String contactAvatar;

    /**
     * 公司名  contact_corp_name
     */
    private String contactCorpName;

    private String weworkNum;

    private String weworkUserDigitId;

    /**
     * 客服名称
     */
    private String weworkName;

    /**
     * 客服别名
     */
    private String weworkAlias;

    /**
     * 客服头像
     */
    private String weworkAvatar;

    /**
     * 是否占用已分配的提交任务数
     */
    private boolean quotaUsed;

    /**
     * Each candidate sender reuses WeworkUserDto, so it holds an id, number, name, alias and
     * avatar.
     */
    private List<WeworkUserDto> availableSenders;

}
