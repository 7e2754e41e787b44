/*
 * Maps a row of app_type, a named category of apps; Lombok generates its accessors.
 */
package com.syrizo.scrm.dal.app.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 应用分类
 */
@Table(name = "app_type")
@Getter
@Setter
public class AppType {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * App.appTypeId holds this num rather than the numeric id, and AppTypeMapper looks categories
     * up by it.
     */
    private String num;

    private String typeName;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
