/*
 * One friend who helped a customer, with the member and the time of adding.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.util.Date;

import lombok.Data;

/**
 * 给客户助力的好友
 */
@Data
public class ContactHelpDetailDto {
    private String contactId;
    private String weworkUserNum;
    private Date addFriendTime;
}
