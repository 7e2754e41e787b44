/*
 * Maps one export task row. The @Transient fields carry the caller's data scope to the export
 * worker but are never written to export_task.
 */
package com.syrizo.scrm.dal.exporttask.entity;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 导出任务
 */
@Table(name = "export_task")
@Getter
@Setter
public class ExportTask {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    /** 导出类型 ExportTaskType */
    private Integer taskType;

    /** 1 进行中 2 已完成 */
    private Integer status;

    /**
     * Where the finished file is stored.
     */
    private String filePath;

    /**
     * Holds the failure message when an export fails.
     */
    private String errorMsg;

    private Long createBy;

    private Date createTime;

    private Date updateTime;

    private Integer isDeleted;

    /** 导出时的数据范围，只随任务传给导出线程 */
    @Transient
    private Boolean isSystemAdmin;

    @Transient
    private List<Long> excludeBizIds;

    @Transient
    private Boolean isMainBizId;

    @Transient
    private Set<Long> manageUserIds;

    @Transient
    private Set<Long> manageNodeIds;
}
