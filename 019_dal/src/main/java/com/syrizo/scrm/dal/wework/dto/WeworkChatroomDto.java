package com.syrizo.scrm.dal.wework.dto;

import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;

import lombok.Getter;
import lombok.Setter;

/**
 * 成员所在的群
 */
@Getter
@Setter
public class WeworkChatroomDto extends WeworkChatRoom {
    /** 1 成员已退出该群 */
    private Integer isLevel;
}
