/*
 * Bundles a saved or changed task with hints for the caller. opType decides whether a notice goes
 * out. The two flags record whether details exist and whether the meeting side created the task.
 */
package com.syrizo.scrm.groupsend.dto.response;

import com.syrizo.scrm.dal.groupsend.entity.MessageGroupSendTask;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 新建或修改群发的结果：任务、要通知关联业务的操作类型（null 不通知）、是否已生成明细、是否由会议建出
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupSendWrapResp {
    /**
     * The task entity as saved by the create or update.
     */
    private MessageGroupSendTask task;

    /** 操作类型：1 新建，2 修改；null 时不发消息 */
    private Integer opType;

    /** 是否已生成（或更新了）群发明细 */
    private boolean haveDetail;

    /** 是否由会议服务建出 */
    private boolean createByMeeting;
}
