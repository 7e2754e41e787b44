/*
 * Maps the customer_update_task table. A row holds a main task's type, input method, and how tags,
 * remark names, sales line and data channel are applied, plus audit fields and a soft-delete flag.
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
 * 客户更新主任务
 */
@Table(name = "customer_update_task")
@Getter
@Setter
public class CustomerUpdateTask {
    /**
     * Primary key, filled in by the database identity column on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    /**
     * Task number.
     */
    private String num;

    /**
     * 任务类型 1 企微客户更新 2 手机线索更新
     */
    private Integer taskType;

    private String name;

    /**
     * 录入方式 1 手工输入 2 excel导入
     */
    private Integer inputType;

    /**
     * 销售线id，0 无
     */
    private Long productLineId;

    /**
     * Code for how tags are applied.
     */
    private Integer tagHandleWay;

    /**
     * 备注名处理方式，0 无
     */
    private Integer remarkNameHandleWay;

    /**
     * 标签id，逗号分隔
     */
    private String tagIds;

    /**
     * 数据渠道id，0 无
     */
    private Long channelId;

    /**
     * Id of the creator.
     */
    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    /**
     * Soft-delete flag.
     */
    private Integer isDeleted;
}
