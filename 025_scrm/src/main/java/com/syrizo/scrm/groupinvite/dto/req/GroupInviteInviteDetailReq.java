/*
 * Paged query for one task's invite details, filtered by search text, user number, room, task type
 * and send status. @JsonAlias also accepts weworkUserId for weworkUserNum and sendType for
 * taskType.
 */
package com.syrizo.scrm.groupinvite.dto.req;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class GroupInviteInviteDetailReq {

    /**
     * 任务id
     */
    private String id;

    /**
     * 搜索条件
     */
    private String query;

    /**
     * 企业微信id
     */
    @JsonAlias("weworkUserId")
    private String weworkUserNum;

    /**
     * 客户群ID
     */
    private String weworkRoomId;

    /**
     * 发送类型
     */
    @JsonAlias("sendType")
    private Integer taskType;

    /**
     * 发送状态
     */
    private Integer sendStatus;

    /**
     * 分页相关参数
     */
    private PageDto pageDto;
}
