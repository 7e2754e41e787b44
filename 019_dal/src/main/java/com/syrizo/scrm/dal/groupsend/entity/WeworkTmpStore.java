/*
 * Maps wework_tmp_store, and MessageGroupSendTask.queryRequestId points here by requestId.
 * storeBody must be parsed according to queryType, because customer and group selections are
 * stored as different JSON shapes.
 */
package com.syrizo.scrm.dal.groupsend.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 筛选结果的暂存：按 requestId 存下一次多选筛选出的发送对象（JSON）
 */
@Data
@Table(name = "wework_tmp_store")
public class WeworkTmpStore {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String requestId;

    private String corpId;

    /** QueryType：存的是客户还是客户群 */
    private Integer queryType;

    /** 筛选出的发送对象（SelectedContact2WeworkUserDto 或 SelectedChatroom2WeworkUserDto 列表）的 JSON */
    private String storeBody;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;
}
