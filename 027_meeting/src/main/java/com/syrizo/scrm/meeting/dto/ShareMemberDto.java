/*
 * Lombok data holder for one shared member: both member identifiers and a nullable Integer hidden
 * flag.
 */
package com.syrizo.scrm.meeting.dto;

import lombok.Data;

@Data
public class ShareMemberDto {
    /**
     * 企微成员id
     */
    private String weworkUserId;
    /**
     * 企微成员num
     */
    private String weworkUserNum;
    /**
     * 是否客户不可见 0-false 1-true
     */
    private Integer hidden;
}
