package com.syrizo.scrm.groupinvite.dto.resp;

import lombok.Data;

/**
 * 邀请进群任务的一个群
 */
@Data
public class GroupInviteRoomResp {

    /**
     * 客户群ID
     */
    private String id;

    /**
     * 群名称
     */
    private String name;

    /**
     * 群主名称
     */
    private String owner;

    /**
     * 群二维码
     */
    private String qrcode;

    /**
     * 群成员数
     */
    private Integer memberCount;
}
