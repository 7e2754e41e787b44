/*
 * Maps one row of customer_update_task_detail: what to change for one customer, and where the row
 * stands in validation and handling. init() sets a new object to defaults. Every text column
 * becomes an empty string, and importRecordId, both status columns and isDeleted become 0. The id
 * columns (id, bizId, num's siblings such as taskId, stageId, channelId, bindingUserId,
 * marketUserId), the audit ids and both dates stay null. Call init() before setting real values,
 * because calling it afterwards overwrites every field it touches.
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
 * 客户更新任务明细：一个客户（unionid 或手机号）要更新的内容，校验和更新的状态
 */
@Table(name = "customer_update_task_detail")
@Getter
@Setter
public class CustomerUpdateTaskDetail {
    /**
     * With the IDENTITY strategy the database assigns the id on insert, so it is null on a new
     * object and init() does not set it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String num;

    private Long taskId;

    /**
     * excel导入的批次，手工输入为0
     */
    private Long importRecordId;

    private String unionid;

    private String mobile;

    private String customerName;

    /**
     * 标签组名（导入时填写的）
     */
    private String groupName;

    private String remarkName;

    private String description;

    private Long stageId;

    private String stageName;

    private Long channelId;

    private String channelName;

    /**
     * 互通手机号
     */
    private String communicationMobile;

    private Long bindingUserId;

    /**
     * 导入时填写的绑定人标识
     */
    private String bindingUserIdentifier;

    private Long marketUserId;

    private String marketUserName;

    private String p1;

    private String p2;

    private String p3;

    private String p4;

    private String p5;

    private String p6;

    private String p7;

    private String p8;

    private String p9;

    private String p10;

    private String p11;

    private String p12;

    private String p13;

    private String p14;

    private String p15;

    private String p16;

    private String p17;

    private String p18;

    private String p19;

    private String p20;

    /**
     * 校验状态 1 成功 2 失败
     */
    private Integer validateStatus;

    private String validateFailReason;

    /**
     * 处理状态 0 未开始 1 进行中 2 成功 3 失败
     */
    private Integer handleStatus;

    private String handleFailReason;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;

    private Integer isDeleted;

    /**
     * 文本字段置空串、状态置初始值；id 类字段留空，调用方按需设置
     */
    public void init() {
        // Starts at the manual-entry value 0, so an Excel import must set its batch id after
        // calling init().
        importRecordId = 0L;
        unionid = "";
        mobile = "";
        customerName = "";
        groupName = "";
        remarkName = "";
        description = "";
        stageName = "";
        channelName = "";
        communicationMobile = "";
        bindingUserIdentifier = "";
        marketUserName = "";
        // p1 through p20 are all set to empty strings like the other text columns, so none of the
        // twenty stays null after init().
        p1 = "";
        p2 = "";
        p3 = "";
        p4 = "";
        p5 = "";
        p6 = "";
        p7 = "";
        p8 = "";
        p9 = "";
        p10 = "";
        p11 = "";
        p12 = "";
        p13 = "";
        p14 = "";
        p15 = "";
        p16 = "";
        p17 = "";
        p18 = "";
        p19 = "";
        p20 = "";
        // 0 is neither of the documented results (1 success, 2 failure), so a freshly initialised
        // row has no validation outcome yet.
        validateStatus = 0;
        validateFailReason = "";
        // 0 is the documented not-started state, the first of 0, 1, 2 and 3.
        handleStatus = 0;
        handleFailReason = "";
        isDeleted = 0;
    }
}
