/*
 * Holds one staff member's link to a customer as a Lombok bean, combining display data, the add
 * channel and the start and end times of that link.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok generates accessors, a no-argument constructor, toString, and equals and hashCode over
 * all nine fields, so copies with equal values compare equal.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class WeworkUserAssociateDto implements Serializable {

    /**
     * 员工id
     */
    private String weworkUserId;

    /**
     * 员工昵称
     */
    private String nickname;

    /**
     * 员工头像
     */
    private String avatar;

    /**
     * 员工添加客户入口渠道
     */
    private String addWayDesc;

    /**
     * 员工添加入口渠道名
     */
    private String channelName;

    /**
     * 员工添加客户时间
     */
    private Date addTime;

    /**
     * 员工被删除或拉黑客户时间
     */
    private Date delTime;

    private String weworkUserNum;

    /**
     * Boxed Integer, so an unset status is null, not 0.
     */
    private Integer addWeworkStatus;
}
