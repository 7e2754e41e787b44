/*
 * Table row in call_record for one call. It holds the merchant and employee side, the customer and
 * middlePhone numbers, the provider's call id, the durations, and the start and end times.
 * callTaskDetailId ties a call to an outbound task detail, and CallTaskDetail.lastCallRecordId
 * points back at one such record.
 */
package com.syrizo.scrm.dal.call.entity;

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
 * 通话记录
 */
@Table(name = "call_record")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CallRecord {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long userId;

    private String userName;

    private String userPhone;

    private Long nodeId;

    private String orgName;

    private Integer userType;

    private String customerName;

    private String customerPhone;

    private String middlePhone;

    private Integer type;

    private Integer status;

    private Integer canceled;

    private Integer apiType;

    /**
     * Call id on the provider side; CallRecordCriteria.andApiCallIdEqualTo looks records up by it.
     */
    private String apiCallId;

    private Integer isOpenapi;

    private Long callTaskDetailId;

    private Integer ringingDuration;

    private Integer callDuration;

    private Integer billCallDuration;

    private String voiceUrl;

    private Date startTime;

    private Date endTime;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
