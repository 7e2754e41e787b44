/*
 * Holds one row of a meeting listing. It carries the id and title, the start and end times, the
 * creator, material and subscription flags, and the type and status, each with a description. It
 * also holds the chosen mini program id. Start and end times are nullable Long values, while the
 * other numeric fields are primitives that default to zero.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import lombok.Data;

@Data
public class MeetingListRespDto {

    /**
     * 直播间id
     */
    private long meetingId;

    /**
     * 直播间标题
     */
    private String title;

    /**
     * 开始时间
     */
    private Long startTime;

    /**
     * 结束时间
     */
    private Long endTime;

    /**
     * 创建人id
     */
    private long createBy;

    /**
     * 创建人名称
     */
    private String createByName;

    /**
     * 是否发送资料
     */
    private int isSendMaterial;

    /**
     * 预约状态
     */
    private int subscribeStatus;

    /**
     * 预约状态描述
     */
    private int subscribeStatusDesc;

    /**
     * 直播间资料信息
     */
    private String meetingInfo;

    /**
     * 直播间类型
     */
    private int type;

    /**
     * 直播间类型描述
     */
    private String typeDesc;


    /**
     * 直播间状态
     */
    private int status;

    /**
     * 直播间状态描述
     */
    private String statusDesc;

    /**
     * 选择的小程序id
     */
    private String customerCode;


}
