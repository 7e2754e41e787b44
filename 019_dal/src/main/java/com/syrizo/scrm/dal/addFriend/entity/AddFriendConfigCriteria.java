package com.syrizo.scrm.dal.addFriend.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * add_friend_config 的查询条件
 */
public class AddFriendConfigCriteria extends BaseCriteria {
}
