/*
 * Response row for one customer added through an acquisition link: who they are, how to reach
 * them, which link brought them, and their add-friend and chat status.
 */
package com.syrizo.scrm.acquisition.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class LinkFriendDetailResp implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ID
     */
    private String id;

    /**
     * 头像
     */
    private String avatar;

    /**
     * 昵称
     */
    private String nickname;

    /**
     * 系统备注
     */
    private String remarkName;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 归属获客链接名称
     */
    private String acquisitionName;

    /**
     * 添加好友时间
     */
    private Date addFriendTime;

    /**
     * 添加好友状态
     */
    private Integer addWeworkStatus;

    /**
     * 是否会话
     */
    private Integer chatStatus;

    /**
     * 客户编号
     */
    private String customerNum;

}
