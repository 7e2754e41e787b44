package com.syrizo.scrm.friendfission.dto;

import lombok.Data;

/**
 * @Description: 奖励阶梯及达到人数
 */
@Data
public class PlanRewardStage {
    //奖励档数
    private Integer stageNum;
    //助力人数
    private Integer helpCount;
    //达到人数
    private Integer reachCount;
}
