/*
 * Maps one row of sms_task_detail: one recipient phone under an SMS task (smsTaskId), with its
 * send status, the bjy task id and result, message counts, and add-WeWork follow-up state.
 * @Builder together with both constructors lets callers use the builder while mappers can still
 * create empty instances.
 */
package com.syrizo.scrm.dal.sms.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 短信任务明细
 */
@Table(name = "sms_task_detail")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SmsTaskDetail {
    /**
     * The id is left null on new objects and filled from the database's auto-increment column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long smsTaskId;

    private String name;

    private String phone;

    private Integer status;

    private String bjyTaskId;

    private String bjyResult;

    private String partnerId;

    private Integer total;

    private Integer smsCount;

    private Integer smsSuccessCount;

    private Integer smsFailCount;

    /**
     * Member ids joined by commas; SmsTaskDetailMapper.batchUpdateAddWeworkStatusAndUserIds
     * appends to it as ",userid".
     */
    private String addWeworkUserIds;

    private Integer addWeworkStatus;

    private Long customerAcquisitionShareRecordId;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
