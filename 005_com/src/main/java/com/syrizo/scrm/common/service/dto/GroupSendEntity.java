package com.syrizo.scrm.common.service.dto;

import lombok.Data;

/**
 * 关联业务（会议、SOP 等）的群发任务有变动时发到 kafka 的消息
 */
@Data
public class GroupSendEntity {
    /**
     * Not Serializable, unlike the other dtos here; it is sent as a kafka message body.
     */
    private Long bizId;

    private String corpId;

    private Long taskId;

    private String taskNum;

    /** 关联业务 id */
    private String fkId;

    /** 关联业务类型 GroupSendFkType */
    private Integer fkType;

    /** 操作类型：新建、修改等 */
    private int opType;

    /** 是否由会议建出 */
    private boolean createByMeeting;
}
