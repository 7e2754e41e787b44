package com.syrizo.scrm.dal.telAddFriend.entity;

import com.syrizo.scrm.dal.BaseCriteria;

/**
 * tel_task_detail_room 的查询条件
 */
public class TelTaskDetailRoomCriteria extends BaseCriteria {
}
