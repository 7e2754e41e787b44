/*
 * Row of time plus the JSON parameters that were saved with a follow-up.
 */
package com.syrizo.scrm.dal.follow.dto;

import java.util.Date;

import lombok.Data;

/**
 * 一条跟进记录：跟进时间和保存时的请求参数（JSON）
 */
@Data
public class FollowContentInfo {
    private Date followTime;
    private String param;
}
