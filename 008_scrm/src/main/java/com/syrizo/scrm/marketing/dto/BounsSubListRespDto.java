/*
 * One code in a code set, with its status and, once sent, the activity, recipient and send time.
 */
package com.syrizo.scrm.marketing.dto;

import java.util.Date;

import lombok.Data;

/**
 * 码集里的一个码
 */
@Data
public class BounsSubListRespDto {
    /** 码编号 */
    private String id;

    /** 码 */
    private String content;

    /** 0 未发放，1 已发放 */
    private Integer status;

    /** 发放活动名 */
    private String marketingName;

    private String contactName;

    private String contactAvatar;

    private Date sendTime;
}
