package com.syrizo.scrm.groupinvite.service;

import com.syrizo.scrm.groupinvite.dto.req.GroupInviteRemindReq;

/**
 * 消息及任务待办提醒
 * 
 */
public interface GroupInviteRemindService {

    /**
     * 批量提醒
     * @param params
     */
    void remind(GroupInviteRemindReq params);
}
