/*
 * Maps a material_manage row that links an uploaded material to the business record using it. The
 * link goes through fkId and fkType, and the row carries an optional start and end time window.
 */
package com.syrizo.scrm.dal.material.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 业务(群发任务、会议等)所用的素材
 */
@Table(name = "material_manage")
@Getter
@Setter
public class MaterialManage {
    /**
     * The IDENTITY strategy leaves this null until the database auto-increment fills it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    /** wework_upload_material.id */
    private Long materialId;

    /** 业务id */
    private Long fkId;

    /** 业务类型 */
    private Integer fkType;

    private String fileUrl;

    private String fileName;

    private String type;

    private Date startTime;

    private Date endTime;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
