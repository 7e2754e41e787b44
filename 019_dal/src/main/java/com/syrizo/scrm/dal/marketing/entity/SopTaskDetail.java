/*
 * Maps a row of sop_task_detail, one SOP task for one customer and one staff user, through the
 * javax.persistence table and id annotations, with Lombok generating getters and setters. id stays
 * null until insert, because the IDENTITY strategy has the database assign it.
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
 * SOP 任务明细
 */
@Table(name = "sop_task_detail")
@Getter
@Setter
public class SopTaskDetail {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private Long sopId;

    private String sopNum;

    private String sopName;

    private Long stageSeq;

    private String stageName;

    private Long sopContentId;

    private Long sopTaskTemplateId;

    private Long sopTaskTemplateTimesId;

    private Long sopTaskTemplateTimesTaskId;

    private Long userId;

    private Long userIdExtra;

    private Integer customerType;

    private String customerId;

    private String customerNum;

    private String name;

    private String remarkName;

    private Integer taskType;

    private String taskContent;

    private Long fkId;

    private Long fkId2;

    private Long tmpStep;

    private Integer isVip;

    private Date runTime;

    private Integer runStatus;

    /**
     * isDeleted is a boxed Integer, so a null value must be checked before it is unboxed or
     * compared.
     */
    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
