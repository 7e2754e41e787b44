package com.syrizo.scrm.friendfission.dto.resp;

import lombok.Data;

/**
 * 阶梯奖励：type=1 为跳转链接 url，type=2 为兑换码 content 与 code
 */
@Data
public class FissionStageRewardRespDto {
    private Integer type;
    /** 跳转链接 */
    private String url;
    /** 兑换码规则 */
    private String content;
    /** 兑换码 */
    private String code;
}
