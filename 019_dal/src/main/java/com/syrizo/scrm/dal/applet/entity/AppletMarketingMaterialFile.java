/*
 * Maps a row of applet_marketing_material_file, one file of a material with its name, URL, sort
 * order and its own view count.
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
 * 营销资料的文件；无分组时 groupId 为 0
 */
@Table(name = "applet_marketing_material_file")
@Getter
@Setter
public class AppletMarketingMaterialFile {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String num;

    /**
     * materialId and groupId are numeric ids; the group table has no num field to refer to it by.
     */
    private Long materialId;

    private Long groupId;

    private String fileName;

    private String fileUrl;

    private Integer sort;

    private Long viewCount;

    private Integer isDeleted;

    private Date createTime;

    private Long createBy;

    private Date updateTime;

    private Long updateBy;
}
