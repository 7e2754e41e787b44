/*
 * Presents an SMS task to the API; from copies an SmsTask entity field by field and exposes its
 * num as id.
 */
package com.syrizo.scrm.sms.dto;

import com.syrizo.scrm.dal.sms.entity.SmsTask;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 短信任务；统计时每天一条（time 为当天零点的毫秒数）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SmsTaskRespDto {

    /** 任务编号 */
    private String id;

    private String reason;

    private String signatureId;

    private Integer contentType;

    private String content;

    /**
     * Holds the task's channel; SmsTaskReqDto.backward always sets it to SmsChannelEnum.MARKETING
     * for tasks it creates.
     */
    private Integer channel;

    private Integer sendType;

    private Date sendTime;

    /** 0-待发送 1-已发送 2-已取消 */
    private Integer status;

    /**
     * When SmsTaskReqDto.backward creates a task, totalCount is the number of customers and
     * successCount and failCount are 0.
     */
    private Integer totalCount;

    private Integer successCount;

    private Integer failCount;

    private Date createTime;

    /** 统计日期 */
    private Long time;

    /**
     * from never sets time, so rows built here carry a null statistic date.
     */
    public static SmsTaskRespDto from(SmsTask smsTask) {
        return SmsTaskRespDto.builder()
                .id(smsTask.getNum())
                .reason(smsTask.getReason())
                .signatureId(smsTask.getSignatureId())
                .contentType(smsTask.getContentType())
                .content(smsTask.getContent())
                .channel(smsTask.getChannel())
                .sendType(smsTask.getSendType())
                .sendTime(smsTask.getSendTime())
                .status(smsTask.getStatus())
                .totalCount(smsTask.getTotalCount())
                .successCount(smsTask.getSuccessCount())
                .failCount(smsTask.getFailCount())
                .createTime(smsTask.getCreateTime())
                .build();
    }
}
