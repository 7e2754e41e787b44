package com.syrizo.scrm.groupinvite.dto.req;

import lombok.Data;

/**
 * 邀请进群所选的一个群与它的二维码
 */
@Data
public class GroupInviteRoomDto {

    /**
     * 客户群ID
     */
    private String id;

    /**
     * 群二维码地址
     */
    private String qrcode;
}
