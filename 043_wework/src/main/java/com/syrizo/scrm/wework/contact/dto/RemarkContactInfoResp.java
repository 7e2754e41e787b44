/*
 * Response with a customer's name and avatar, plus the member's remark, description, remark
 * mobiles and tags.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.syrizo.common.dto.resp.IdAndNameDto;

import java.util.List;

import lombok.Data;

/**
 * 成员对客户的备注信息
 */
@Data
public class RemarkContactInfoResp {
    private String name;
    private String avatar;
    private String remark;
    private String desc;
    private List<String> mobiles;
    private List<IdAndNameDto> tagList;
}
