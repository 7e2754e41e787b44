/*
 * Data holder for a WeCom customer: corp, contact id, name, avatar, mobile, gender, type and
 * company.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

/**
 * 企业微信客户信息
 */
@Data
public class WeworkContactRespDto {
    private String corpId;
    private String contactId;
    private String name;
    private String avatar;
    private String mobile;
    private Integer gender;
    private Integer type;
    private String corpName;
}
