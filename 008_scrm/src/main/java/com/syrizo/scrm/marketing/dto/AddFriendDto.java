/*
 * One friend addition brought by a plan, bundling the add time, remark name and mobiles, the
 * source channel, the staff member, the contact and the contact's tags.
 */
package com.syrizo.scrm.marketing.dto;

import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.wework.contact.dto.WeworkContactDto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 计划带来的一次加好友
 */
@Data
public class AddFriendDto {
    private Long id;

    private Date addFriendTime;

    /** 成员给客户的备注 */
    private String remarkName;

    /**
     * Mobile numbers noted in the remark.
     */
    private List<String> remarkMobiles;

    private ChannelDto channel;

    private WeworkUserDto weworkUser;

    private WeworkContactDto weworkContact;

    private List<WeworkTagDto> weworkTagList;
}
