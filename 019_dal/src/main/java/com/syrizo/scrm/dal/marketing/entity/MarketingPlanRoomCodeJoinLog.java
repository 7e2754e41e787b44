/*
 * Maps marketing_plan_room_code_join_log, one row for each code handed to a visitor (uniqId) in a
 * group-chat activity. planRoomCodeId points to the MarketingPlanRoomCode row, and planCodeType is
 * stored again on the log row.
 */
package com.syrizo.scrm.dal.marketing.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 访客（uniq_id）在群活动里拿到的码，每条记录占码的一个访问名额
 */
@Table(name = "marketing_plan_room_code_join_log")
@Getter
@Setter
public class MarketingPlanRoomCodeJoinLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private String corpId;

    private Long planId;

    private Long planRoomCodeId;

    private Integer planCodeType;

    private String uniqId;

    private Integer isDeleted;

    private Long createBy;

    private Date createTime;
}
