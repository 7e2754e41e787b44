package com.syrizo.scrm.dal.wework.dto;

import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendDetail;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 一条要由会员号执行的群发明细，带发送成员的企业微信 userid
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SendDetailDto extends MessageGroupSendDetail {
    /** 发送成员的 userid */
    private String weworkUserId;
}
