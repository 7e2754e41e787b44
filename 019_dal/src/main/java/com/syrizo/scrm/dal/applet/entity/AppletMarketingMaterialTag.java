/*
 * Maps a row of applet_marketing_material_tag, one tag id attached to one material; a material
 * with several tags has several rows.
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
 * 营销资料的标签（企微标签id）
 */
@Table(name = "applet_marketing_material_tag")
@Getter
@Setter
public class AppletMarketingMaterialTag {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long materialId;

    /**
     * The tag id is a String, while materialId is numeric.
     */
    private String tagId;

    private Integer isDeleted;

    private Date createTime;

    private Long createBy;

    private Date updateTime;

    private Long updateBy;
}
