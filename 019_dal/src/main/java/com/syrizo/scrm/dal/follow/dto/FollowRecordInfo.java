/*
 * Row of time plus the text remark of a follow-up.
 */
package com.syrizo.scrm.dal.follow.dto;

import java.util.Date;

import lombok.Data;

/**
 * 一条跟进记录：跟进时间和内容
 */
@Data
public class FollowRecordInfo {
    private Date followTime;
    private String remark;
}
