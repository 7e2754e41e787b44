/*
 * One row of the phone add-friend detail list, carrying stored codes beside their readable forms.
 * status and addType sit next to statusDesc and addTypeDesc, and the raw tagIds string sits beside
 * tagIdList and tagNames, so both forms travel in the same object.
 */
package com.syrizo.scrm.dal.telAddFriend.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 电话加好友明细列表的一行；desc、名称等字段由服务填充
 */
@Data
public class TelAddFriendDetailDto {
    private Long id;
    private Long taskDetailId;
    private String taskNum;
    private String tel;
    private String weworkUserName;
    private String contactId;
    private Integer status;
    /**
     * A display string kept apart from the numeric status, so the code stays available for logic.
     */
    private String statusDesc;
    private Integer addType;
    private String addTypeDesc;
    private String remark;
    private String tagIds;
    /**
     * Parsed list form that sits alongside the raw tagIds string in the same row.
     */
    private List<String> tagIdList;
    private List<String> tagNames;
    private List<String> channelList;
    private Integer isJoinRoom;
    private List<String> joinRoomNames;
    private Date addTime;
    private Date createTime;
}
