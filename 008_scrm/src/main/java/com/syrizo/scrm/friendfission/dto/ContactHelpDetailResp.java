/*
 * Describes one customer in a help detail response: id, name, avatar, friend-add time and flag.
 */
package com.syrizo.scrm.friendfission.dto;

import java.util.Date;
import lombok.Data;

@Data
public class ContactHelpDetailResp {

    private String contactId;
    private String contactName;
    private String contactAvatar;
    private Date addFriendTime;
    private Integer isAddFriend;
}
