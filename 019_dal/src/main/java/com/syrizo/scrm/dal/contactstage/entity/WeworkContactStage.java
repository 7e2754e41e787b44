/*
 * Maps one row of wework_contact_stage: the stage a member has put a contact in, with an optional
 * final stage, reason and remark. WeworkContactStageMapper reads current stages per member and
 * contact, and updates rows matched by stageId or finalStageId.
 */
package com.syrizo.scrm.dal.contactstage.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 客户所处的阶段
 */
@Table(name = "wework_contact_stage")
@Getter
@Setter
public class WeworkContactStage {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String weworkUserNum;

    private String contactId;

    /**
     * stageId and finalStageId are matched separately, by updateByStageId and by
     * updateByFinalStageId respectively.
     */
    private Long stageId;

    private Long finalStageId;

    private Long stageReasonId;

    private String remark;

    private Integer status;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;

    private Long updateBy;

    private Date updateTime;
}
