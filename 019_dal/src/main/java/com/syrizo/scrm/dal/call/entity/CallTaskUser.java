/*
 * Table row in call_task_user recording one executor (userId) of a call task, scoped by merchant
 * and corp. CallTaskUserMapper.batchInsert writes a list of them in one mapper call.
 */
package com.syrizo.scrm.dal.call.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 外呼任务的执行人
 */
@Table(name = "call_task_user")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallTaskUser {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long callTaskId;

    /**
     * Employee id, matched by CallTaskUserCriteria.andUserIdIn.
     */
    private Long userId;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
