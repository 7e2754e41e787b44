/*
 * Describes one invitation stage: its invite and reward totals, how many invites are still needed,
 * and done and open flags stored as Integer.
 */
package com.syrizo.scrm.friendfission.dto.resp;

import lombok.Data;

@Data
public class FessionInviteStage {

    /**
     * 档位
     */
    private Integer stage;

    /**
     * 邀请总数
     */
    private Integer inviteTotal;

    /**
     * 奖励总数
     */
    private Integer rewardTotal;

    /**
     * 还需邀请数量
     */
    private Integer remainCount;

    /**
     * 是否完成
     */
    private Integer isDone;

    /**
     * 是否开启
     */
    private Integer isOpen;
}
