package com.syrizo.scrm.sop.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * <p>
 * Sop策略阶段编辑Req
 * </p>
 *
 */
@Data
public class SopStageReq {

    /**
     * 阶段id
     */
    private Long id;

    /**
     * 阶段名称
     */
    private String stageName;

    /**
     * 阶段序号
     */
    private Long stageSeq;

    /**
     * 触达话术编码
     */
    private String sopTmpId;

    /**
     * 触达话术名称
     */
    private String sopTmpName;

    /**
     * 触达频率设置方式
     */
    private Integer frequencyType;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 加入提醒间隔
     */
    private Long remindGap;

    /**
     * 提醒内容
     */
    private String remindContent;

    /**
     * 提醒日期
     */
    private String remindDate;

    /**
     * 阶段进入条件
     */
    private List<SopConditionReq> conditions;

}
