/*
 * Lombok data holder for one imported row: a member, contact details, tag and risk-tag text, and
 * the add time kept as a string.
 */
package com.syrizo.scrm.wework.weworkUserTag.dto;

import lombok.Data;

@Data
public class ImportExcelDto {

    private String weworkUserId;

    private String weworkUserName;

    private String contactId;

    private String contactName;

    private String contactRemark;

    private Integer contactType;

    private String phone;

    private String tag;

    private String riskTagId;

    private String riskTag;

    private String addTime;
}
