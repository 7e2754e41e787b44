/*
 * Lombok data holder pairing one member number with one contact id.
 */
package com.syrizo.scrm.wework.contact.dto;

import lombok.Data;

/**
 * <p>
 * 成员编号客户id数据传输类
 * </p>
 */
@Data
public class WeworkNumContactDto {

    private String weworkUserNum;

    private String contactId;

}
