package com.syrizo.scrm.common.dto;

import java.util.Date;

import lombok.Data;

/**
 * Event data sent when a wework friend relationship is added (counterpart of WeworkDelFriendEvent).
 */
@Data
public class WeworkAddFriendEvent {

    /**
     * Every field is an object type, so anything the event lacks stays null, including gender and
     * addFriendTime.
     */
    private String corpId;
    private Long bizId;
    private String state;
    private String contactId;
    private String unionId;
    private String nickName;
    private String avatar;
    private Integer gender;
    private String mobile;
    private String weworkUserId;
    private String weworkUserName;
    private String weworkUserNum;
    private Date addFriendTime;
}
