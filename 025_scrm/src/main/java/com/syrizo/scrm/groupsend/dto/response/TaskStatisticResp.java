/*
 * Holds summary counts for a group-send task: employees who sent or did not, customers reached or
 * not, and sends to non-friends that were limited or failed. Lombok @Data generates all the
 * accessors.
 */
package com.syrizo.scrm.groupsend.dto.response;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class TaskStatisticResp {
    /**
     * 已发送员工总数
     */
    private Integer sendWeworkUserCount;
    /**
     * 已触达客户总数
     */
    private Integer sendCustomerCount;
    /**
     * 未发送员工数
     */
    private Integer unSendWeworkUserCount;
    /**
     * 未触达用户数
     */
    private Integer unSendCustomerCount;
    /**
     * 非好友被限制数
     */
    private Integer customerAccessLimitCount;
    /**
     * 非好友发送失败数
     */
    private Integer nonFriendSendFailureCount;


}
