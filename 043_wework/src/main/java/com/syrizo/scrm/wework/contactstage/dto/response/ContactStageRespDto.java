package com.syrizo.scrm.wework.contactstage.dto.response;

import lombok.Data;

/**
 * 客户当前阶段
 */
@Data
public class ContactStageRespDto {
    private Long stageId;
    private String remark;
    private Long stageReasonId;
    private Integer status;
    private Long finalStageId;
}
