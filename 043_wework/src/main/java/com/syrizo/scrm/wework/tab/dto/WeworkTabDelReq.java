/*
 * Lombok @Data request body listing tab names to delete.
 */
package com.syrizo.scrm.wework.tab.dto;

import java.util.List;

import lombok.Data;

@Data
public class WeworkTabDelReq {

    /**
     * 删除标签入参
     */
    private List<String> tabNames;

}
