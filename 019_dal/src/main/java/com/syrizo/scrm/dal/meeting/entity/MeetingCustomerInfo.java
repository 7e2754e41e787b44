/*
 * Maps one meeting_customer_info row per audience member of a meeting. The row holds WeChat
 * identities, the linked WeCom contactId, bjy identifiers, a message count and the first arrival
 * time.
 */
package com.syrizo.scrm.dal.meeting.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 会议的客户：进入直播间或授权过的观众，按微信身份(appId/openId/unionId)与企微客户(contactId)关联
 */
@Table(name = "meeting_customer_info")
@Getter
@Setter
public class MeetingCustomerInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String num;

    private Long bizId;

    private Long meetingId;

    private String roomId;

    private String appId;

    private String openId;

    private String unionId;

    private String contactId;

    /**
     * Customer parameter number; MajorCustomerListRes and MeetingGoodsClickLog carry a customerStr
     * of the same kind.
     */
    private String customerStr;

    private String name;

    private String avatar;

    private String bjyNumber;

    private String bjyMobile;

    private String infoId;

    private Integer sendMsgCount;

    /**
     * Time of first entry to the room, returned as arrivalTime in MajorCustomerListRes.
     */
    private Date arrivalTime;

    private Integer isDeleted;

    private Date createTime;

    private Date updateTime;
}
