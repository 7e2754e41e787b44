/*
 * Summarises a user's invitation progress: the stage reached, invites made against invites needed,
 * the customer reply text, and per-stage detail as a list of FessionInviteStage.
 */
package com.syrizo.scrm.friendfission.dto.resp;

import java.util.List;

import lombok.Data;

@Data
public class FissionInviteInfoRespDto {

    /**
     * 达到阶段
     */
    private Integer reachStage;

    /**
     * 邀请好友总数
     */
    private Integer inviteCount;

    /**
     * 需要邀请好友总数
     */
    private Integer needInviteCount;

    /**
     * 客户回复内容
     */
    private String customerReply;

    /**
     * 各阶段邀请信息
     */
    private List<FessionInviteStage> stageInfo;
}
