/*
 * Carries one row for batch insert or update of tab settings: number, merchant, corp, name,
 * sequence, type, status, link and the creating and updating users.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.Data;

/**
 * tab设置的批量新增、修改
 */
@Data
public class WeworkTabSettingDto {
    private String num;
    private Long bizId;
    private String corpId;
    private String tabName;
    /**
     * tabSeq orders the tabs; tabType and status are Integer codes stored as given.
     */
    private Integer tabSeq;
    private Integer tabType;
    private Integer status;
    private String url;
    private Long createBy;
    private Long updateBy;
}
