/*
 * Describes one friend who helped, with their name, avatar and how many times they helped.
 */
package com.syrizo.scrm.friendfission.dto.resp;

import lombok.Data;

@Data
public class FissionBoostRespDto {

    /**
     * 好友名称
     */
    private String contactName;

    /**
     * 好友头像
     */
    private String contactAvatar;

    /**
     * 助力次数
     */
    private Integer joinCount;
}
