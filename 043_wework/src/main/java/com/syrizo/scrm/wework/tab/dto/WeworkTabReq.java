/*
 * Lombok @Data request with an integer handleType, settings to add or edit, and ids to delete.
 */
package com.syrizo.scrm.wework.tab.dto;

import java.util.List;

import lombok.Data;

@Data
public class WeworkTabReq {

    /**
     * 操作类型
     */
    private Integer handleType;

    /**
     * 编辑或新增数据
     */
    private List<WeworkTabSettingReq> handleData;

    /**
     * 需要删除的数据
     */
    private List<String> deleteIds;

}
