/*
 * Lombok data holder for one customer list row. @Data supplies the getters, setters, equals and
 * toString.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

/**
 * 客户列表项：联系人表的字段，名称放在 contactName
 */
@Data
public class ContactListRespDto {
    private String contactId;
    private String contactName;
    private String avatar;
    private Integer gender;
    private Integer type;
    private String corpName;
    private String customerNum;
}
