package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

/**
 * 编辑客户请求
 */
@Data
public class BaseContactReqDto {
    /** 编辑客户的id */
    private String contactId;
}
