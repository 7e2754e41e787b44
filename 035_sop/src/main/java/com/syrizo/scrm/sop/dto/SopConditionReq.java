package com.syrizo.scrm.sop.dto;

import lombok.Data;

/**
 * <p>
 * SOP阶段进入条件
 * </p>
 */
@Data
public class SopConditionReq {

    /**
     * 条件id, 新增的条件为空
     */
    private Long id;

    /**
     * 条件类型, 见 ConditionTypeEnum
     */
    private String conditionType;

    /**
     * 与前面条件结果的合并方式, 见 ConditionOpEnum
     */
    private Integer opType;

    /**
     * 条件内容 json: {"param": ...}
     */
    private String conditionContent;

}
