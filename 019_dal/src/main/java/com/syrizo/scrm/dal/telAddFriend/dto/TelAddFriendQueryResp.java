/*
 * Flat four-field row; status is the raw Integer code with no description attached.
 */
package com.syrizo.scrm.dal.telAddFriend.dto;

import lombok.Data;

/**
 * SOP 加好友任务明细的一行：执行人、手机号、客户与加好友状态
 */
@Data
public class TelAddFriendQueryResp {
    private String runUser;
    private String tel;
    private String contactId;
    private Integer status;
}
