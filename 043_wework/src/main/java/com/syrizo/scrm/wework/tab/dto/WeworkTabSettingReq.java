/*
 * Request body for saving one tab; validate() checks its required fields before use.
 */
package com.syrizo.scrm.wework.tab.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class WeworkTabSettingReq {

    /**
     * tab编号，新增时为空
     */
    private String id;

    private String tabName;

    private Integer tabSeq;

    private Integer status;

    /**
     * 自定义tab的链接
     */
    private String url;

    /**
     * Only tabName and tabSeq are checked, so id, status and url may all be null. isNotBlank also
     * rejects a name made only of whitespace.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(tabName), "tab名称不能为空");
        Preconditions.checkArgument(tabSeq != null, "tab顺序不能为空");
    }
}
