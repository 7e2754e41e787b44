/*
 * Maps a row of applet_marketing_material_group, a named and sorted file group of one material;
 * unlike most entities here, it has no num field.
 */
package com.syrizo.scrm.dal.applet.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 营销资料的文件分组
 */
@Table(name = "applet_marketing_material_group")
@Getter
@Setter
public class AppletMarketingMaterialGroup {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    /**
     * This is the numeric id of the owning material.
     */
    private Long materialId;

    private String groupName;

    private Integer sort;

    private Integer isDeleted;

    private Date createTime;

    private Long createBy;

    private Date updateTime;

    private Long updateBy;
}
