/*
 * Lombok @Data generates accessors, equals, hashCode and toString over these three fields.
 */
package com.syrizo.scrm.dal.groupsend.dto;

import java.util.Date;

import lombok.Data;

/**
 * 把一个群发任务的一名发送成员记为已发送
 */
@Data
public class GroupSendWeworkDto {
    private Long taskId;

    /** 发送成员编号 */
    private String weworkUserNum;

    /** 发送时间 */
    private Date sendTime;
}
