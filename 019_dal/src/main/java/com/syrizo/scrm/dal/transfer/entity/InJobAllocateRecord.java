/*
 * Entity for in_job_allocate_record, one row per customer transfer from weworkUserNum to
 * takeoverUserNum. status, errorCode, errorMsg and transferSuccessMsg record how the transfer
 * ended.
 */
package com.syrizo.scrm.dal.transfer.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 在职分配记录
 */
@Table(name = "in_job_allocate_record")
@Getter
@Setter
public class InJobAllocateRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    private String weworkContactId;

    private String takeoverUserNum;

    private String transferSuccessMsg;

    private Integer status;

    /**
     * Stored as a String, while InJobAllocateRecordMapper.batchUpdateStatus passes an int for it.
     */
    private String errorCode;

    private String errorMsg;

    private Long createBy;

    private Long updateBy;

    private Date createTime;

    private Date updateTime;

    /**
     * Separate from createTime and updateTime.
     */
    private Date allocateTime;
}
