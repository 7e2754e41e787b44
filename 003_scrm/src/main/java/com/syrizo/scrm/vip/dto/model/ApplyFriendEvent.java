/*
 * Describes one friend request received by a WeWork account: the requester's profile, channel,
 * source, message and when its status last changed, as a serializable bean with field-based
 * equality.
 */
package com.syrizo.scrm.vip.dto.model;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

//好友申请事件
@Getter @Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class ApplyFriendEvent implements Serializable {

    /**
     * Kept fixed so serialized events stay compatible across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    //申请流水Id
    private String requestId;
    //企业微信
    private String weworkId;
    //好友id
    private String contactId;
    //好友昵称
    private String nickname;
    //头像地址
    private String avatar;
    //企业id
    private String corpId;
    //企业名称
    private String corpName;
    //全局唯一标识
    private String unionId;
    //性别
    private Integer sex;
    //加好友渠道
    private Integer addType;
    //加好友来源
    private String addSource;
    //好友申请内容
    private String applyContent;
    //申请状态更新时间
    private Long applyUpdateTime;


}
