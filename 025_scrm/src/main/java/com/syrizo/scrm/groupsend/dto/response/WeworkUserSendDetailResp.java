/*
 * Holds one member's send results for a group-send task as a Lombok @Data bean, so accessors,
 * equals, hashCode and toString are generated for its nine fields.
 */
package com.syrizo.scrm.groupsend.dto.response;

import lombok.Data;

/**
 * The six counters and the status are boxed Integer, so any left unset stay null rather than zero,
 * and code that sums or compares them must handle null.
 */
@Data
public class WeworkUserSendDetailResp {
    /**
     * 成员名称
     */
    private String weworkUserName;
    /**
     * 成员头像地址
     */
    private String weworkUserAvatar;
    /**
     * 成员编号
     */
    private String weworkUserNum;
    /**
     * 发送状态
     */
    private Integer sendStatus;
    /**
     * 成员发送总数
     */
    private Integer sendCount;
    /**
     * 成员有效发送总数
     */
    private Integer validSendCount;
    /**
     * 成员发送失败总数
     */
    private Integer failCount;
    /**
     * 成员送达总数
     */
    private Integer deliveredCount;
    /**
     * 成员未送达总数
     */
    private Integer unDeliveredCount;
}
