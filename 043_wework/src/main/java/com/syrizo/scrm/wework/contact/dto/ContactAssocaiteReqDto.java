/*
 * Lombok @Data holder with no logic of its own, grouping a customer number, phone list, corp id
 * and bizId.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

import java.util.List;

/**
 * 编辑客户的关联请求
 */
@Data
public class ContactAssocaiteReqDto {

    /** 客户编号 */
    private String customerNum;

    /** 微信联系人手机号列表 **/
    private List<String> mobiles;

    /** 企业id */
    private String corpId;

    private Long bizId;
}
