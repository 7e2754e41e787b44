/*
 * Lombok data holder. All of its fields are strings and may be null.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

/**
 * 客户：外部联系人 id、名字、头像、企业名和客户中心的客户编号
 */
@Data
public class WeworkContactDto {
    /** 外部联系人 id（contact_id） */
    private String id;

    private String nickname;

    private String avatar;

    private String corpName;

    private String customerNum;
}
