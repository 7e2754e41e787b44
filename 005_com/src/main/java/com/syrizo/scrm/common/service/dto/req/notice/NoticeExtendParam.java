/*
 * Serializable optional extras for a notice: customer name, contact, leads, record, product line
 * and call task ids, all nullable.
 */
package com.syrizo.scrm.common.service.dto.req.notice;

import lombok.Data;

import java.io.Serializable;

/**
 * 通知扩展参数
 */
@Data
public class NoticeExtendParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 客户名 */
    private String name;

    private String contactId;

    private String leadsId;

    private String recordId;

    private String productLineNum;

    private Long callTaskId;
}
