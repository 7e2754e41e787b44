/*
 * Lombok data request carrying a contact id and paging settings for a follow list.
 */
package com.syrizo.scrm.wework.contact.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class FollowListReqDto {

    private String contactId;

    private PageDto pageDto;



}
