/*
 * Maps the customer_update_import_record table. Each row ties one Excel upload to a customer
 * update task and records the uploaded file and the failure record file.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 客户更新任务的一次excel导入：上传的文件和失败记录文件
 */
@Table(name = "customer_update_import_record")
@Getter
@Setter
public class CustomerUpdateImportRecord {
    /**
     * Primary key, filled in by the database identity column on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    /**
     * Record number.
     */
    private String num;

    /**
     * Customer update task that this import belongs to.
     */
    private Long taskId;

    /**
     * Location of the uploaded file.
     */
    private String uploadFileUrl;

    private String uploadFileName;

    /**
     * Size of the uploaded file, stored as text.
     */
    private String uploadFileSize;

    /**
     * Location of the failure record file.
     */
    private String resultFileUrl;

    private String resultFileName;

    private String resultFileSize;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    /**
     * Soft-delete flag.
     */
    private Integer isDeleted;
}
