package com.syrizo.scrm.dal.addFriend.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * add_friend_config_tag 的查询条件
 */
public class AddFriendConfigTagCriteria extends BaseCriteria {
}
