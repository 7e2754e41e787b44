/*
 * Read side of a tab's settings; it adds tabType, which the request form lacks.
 */
package com.syrizo.scrm.wework.tab.dto;

import lombok.Data;

@Data
public class WeworkTabSettingResp {

    /**
     * tab编号
     */
    private String id;

    private String tabName;

    private Integer tabSeq;

    private Integer status;

    /**
     * 1 系统tab 2 自定义链接
     */
    private Integer tabType;

    private String url;
}
