/*
 * Lombok @Data bean holding one friend-removal record: corp, business and contact ids, the
 * member's number and id, and a removal time.
 */
package com.syrizo.scrm.common.dto;

import java.util.Date;

import lombok.Data;

@Data
public class WeworkDelFriendEvent {

    private String corpId;
    private Long bizId;
    private String contactId;
    private String weworkUserNum;
    private String weworkUserId;
    private Date delFriendTime;

    public WeworkDelFriendEvent() {
    }
}
