/*
 * Row of the area table keyed by code, which callers set because it is not generated; parentCode
 * links each area to its parent.
 */
package com.syrizo.scrm.dal.region.entity;

import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 行政区划：区划代码、名称及上级区划代码（省级无上级）
 */
@Table(name = "area")
@Getter
@Setter
public class Area {
    @Id
    private String code;

    private String name;

    private String parentCode;
}
