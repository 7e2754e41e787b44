/*
 * Carries one reward stage of a fission plan and validates it. checkParams throws
 * IllegalArgumentException at the first failed rule. It requires a positive stage, inviteCount and
 * rewardCount. By reward type, it also needs a redirect link for type 1, or an exchange code id
 * and rule for type 2.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class FissionPlanStageDto {
    //活动阶梯表ID
    private Long id;
    //阶段 从1开始
    private Integer stage;
    //助力人数
    private Integer inviteCount;
    //奖品总数
    private Integer rewardCount;
    //剩余奖品数量
    private Integer remainRewardCount;
    //奖品类型
    private Integer type;
    //跳转链接
    private String redirectUrl;
    //兑换码id
    private String exchangeCodeId;
    //兑换码名称
    private String exchangeCodeName;
    //兑换码规则
    private String exchangeCodeRule;


    /**
     * 校验参数
     */
    public void checkParams(){
        Preconditions.checkArgument(stage != null && stage > 0, "阶梯值不能为空而且要大于0");
        Preconditions.checkArgument(inviteCount != null && inviteCount > 0, "助力人数要大于0");
        Preconditions.checkArgument(rewardCount != null && rewardCount > 0, "奖品总数要大于0");
        // Null is rejected first because the comparisons below unbox type. A null would otherwise
        // raise a NullPointerException instead of this argument error.
        Preconditions.checkArgument(type != null,"奖品类型不能空");
        Preconditions.checkArgument(type == 1 || type == 2,"奖品类型只能是链接或者兑换码");
        if(type == 1){
            Preconditions.checkArgument(StringUtils.isNotEmpty(redirectUrl),"跳转链接不能是空");
        }else if(type == 2){
            Preconditions.checkArgument(StringUtils.isNotEmpty(exchangeCodeId),"兑换码不能为空");
            Preconditions.checkArgument(StringUtils.isNotEmpty(exchangeCodeRule),"兑换码规则不能为空");
        }
    }
}
