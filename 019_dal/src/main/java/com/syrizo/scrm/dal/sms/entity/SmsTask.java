/*
 * Row of sms_task for one bulk or single sms send, holding content, channel, timing and the sent,
 * succeeded and failed totals. Instances can be built with Lombok's builder, and any field not set
 * there stays null, the counters included. The date field is transient, so it travels on query
 * results without being written to the table.
 */
package com.syrizo.scrm.dal.sms.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 短信任务（群发任务或单条营销/通知短信）
 */
@Table(name = "sms_task")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SmsTask {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    /** 发送原因/任务名称 */
    private String reason;

    /** 短信签名 */
    private String signatureId;

    /** 内容类型 1-自定义内容 2-短信模板 */
    private Integer contentType;

    private String content;

    /** 渠道 0-营销 1-通知 */
    private Integer channel;

    /** 发送方式 0-立即发送 1-定时发送 */
    private Integer sendType;

    private Date sendTime;

    /** 任务状态 0-待发送 1-已发送 2-已取消 */
    private Integer status;

    /**
     * totalCount, successCount and failCount are separate columns; nothing in this class keeps
     * successCount plus failCount equal to totalCount.
     */
    private Integer totalCount;

    private Integer successCount;

    private Integer failCount;

    /** 获客链接编号的 JSON 数组 */
    private String weworkAcquisitionLinks;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    /** 统计查询的日期（按天汇总时返回），非表字段 */
    @Transient
    private Date date;
}
