/*
 * Optional filters for the app list; Lombok supplies the accessors.
 */
package com.syrizo.scrm.app.center.dto.req;

import lombok.Data;

/**
 * 应用列表的查询条件
 */
@Data
public class AppListReqDto {

    /** 名称，模糊匹配 */
    private String name;

    private Integer mode;
}
