/*
 * Holds one member-customer friendship keyed by both the member number and the userid, with
 * remark, add time, zombie-fan flag and deleted flag.
 */
package com.syrizo.scrm.dal.wework.dto;

import java.util.Date;

import lombok.Data;

/**
 * 员工（企微号编号）与客户的好友关系
 */
@Data
public class WeworkContactRelationDto {
    private String weworkUserNum;
    private String weworkUserId;
    private String contactId;
    private String remark;
    private Date addTime;
    private Integer isZombieFans;
    private Integer isDeleted;
}
