/*
 * Maps one tag, with its tag group, attached to a customer update task detail in
 * customer_update_task_detail_tag. Once the detail has a database id, the row points to it through
 * taskDetailId. Before that, taskDetailNum holds the detail's num so the two can be matched.
 * Because it is @Transient, taskDetailNum is not a table column.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * 客户更新任务明细的标签组和标签
 */
@Table(name = "customer_update_task_detail_tag")
@Getter
@Setter
public class CustomerUpdateTaskDetailTag {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String num;

    private Long taskDetailId;

    /**
     * 明细未入库前用明细编号关联
     */
    @Transient
    private String taskDetailNum;

    private String groupId;

    private String groupName;

    private String tagId;

    private String tagName;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    private Integer isDeleted;
}
