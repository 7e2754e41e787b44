/*
 * Maps a wework_upload_material row, and MaterialManage.materialId points at its id.
 * WeworkUploadMaterialMapper finds rows by expireTime and rewrites mediaId and expireTime by id.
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
 * 上传到企业微信的临时素材: 文件链接及其 media_id(有效期至 expireTime)
 */
@Table(name = "wework_upload_material")
@Getter
@Setter
public class WeworkUploadMaterial {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String fileUrl;

    private String fileName;

    private String type;

    /**
     * Kept together with expireTime; the mapper's batchUpdate writes both for the same id.
     */
    private String mediaId;

    private String url;

    /** 1: 临时素材 */
    private Integer periodType;

    private Date expireTime;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
