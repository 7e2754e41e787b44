package com.syrizo.scrm.friendfission.dto;

import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 领取阶梯奖励的参数：id 为活动渠道编号
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
public class FissionStageReqDto extends ClientParamsDto {
    /** 阶梯 */
    private Integer stage;
}
