/*
 * Describes one invited friend by name and avatar, along with the time staff added them as a
 * customer.
 */
package com.syrizo.scrm.friendfission.dto.resp;

import java.util.Date;

import lombok.Data;

@Data
public class FissionContactRespDto {

    /**
     * 好友名称
     */
    private String contactName;

    /**
     * 好友头像
     */
    private String contactAvatar;

    /**
     * 员工添加客户时间
     */
    private Date addFriendTime;
}
