package com.syrizo.scrm.dal.telAddFriend.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 批量（VIP）加好友明细列表的一行，字段与电话加好友明细相同
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class VipAddFriendDetailDto extends TelAddFriendDetailDto {
}
