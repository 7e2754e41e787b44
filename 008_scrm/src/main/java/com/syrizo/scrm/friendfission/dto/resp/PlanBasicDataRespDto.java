/*
 * Response DTO holding a plan's id, name, share rate and reward stage list; Lombok @Data generates
 * its getters, setters, equals, hashCode and toString.
 */
package com.syrizo.scrm.friendfission.dto.resp;

import com.syrizo.scrm.friendfission.dto.PlanRewardStage;
import lombok.Data;

import java.util.List;

@Data
public class PlanBasicDataRespDto {


    /**
     * Plan identifier, kept as a String.
     */
    private String id;

    /**
     * 计划名称
     */
    private String planName;

    /**
     * 裂变次数
     */
    private Integer shareRate;

    /**
     * 阶梯列表
     */
    private List<PlanRewardStage> stageList;
}
