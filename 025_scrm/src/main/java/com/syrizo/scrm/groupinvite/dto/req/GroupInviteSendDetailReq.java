package com.syrizo.scrm.groupinvite.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

/**
 * 邀请进群任务的发送明细（按成员）查询条件
 */
@Data
public class GroupInviteSendDetailReq {

    /**
     * 任务id（任务编号）
     */
    private String id;

    /**
     * 成员名称
     */
    private String name;

    /**
     * 客户群ID
     */
    private String weworkRoomId;

    /**
     * 分页相关参数
     */
    private PageDto pageDto;
}
