/*
 * One fission activity that can be sent, with its landing page and promotion text.
 */
package com.syrizo.scrm.friendfission.dto;

import java.util.Date;

import lombok.Data;

/**
 * 可发送的裂变活动
 */
@Data
public class EnableSendFissionDto {
    private Long planId;
    /** 活动唯一编码 */
    private String id;
    private String name;
    private Date endTime;
    private Integer type;
    /** 活动落地页 */
    private String planPageUrl;
    /** 裂变推广话术 */
    private String reply;
}
