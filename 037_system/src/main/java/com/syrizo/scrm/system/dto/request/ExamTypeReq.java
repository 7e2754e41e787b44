/*
 * Lombok request for exam-type lookups within a merchant.
 */
package com.syrizo.scrm.system.dto.request;

import lombok.Data;

/**
 * 网校考试类型查询
 */
@Data
public class ExamTypeReq {

    private Long bizId;

    /**
     * 上级考试类型, 0 为一级类型
     */
    private Long examType;

    /**
     * 逗号分隔的考试类型id
     */
    private String ids;
}
