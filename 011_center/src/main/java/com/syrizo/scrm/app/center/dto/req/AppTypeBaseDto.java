/*
 * App category carrying its number id and display name.
 */
package com.syrizo.scrm.app.center.dto.req;

import lombok.Data;

/**
 * 应用分类
 */
@Data
public class AppTypeBaseDto {

    /** 分类编号（app_type.num） */
    private String id;

    private String name;
}
