/*
 * Pairs one page of user search results with the paging details for that page; it is Serializable
 * so it can pass through Java serialization.
 */
package com.syrizo.scrm.wework.weworkuser.dto.response;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.wework.dto.SearchWeworkUserDto;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * wework chat user from es Response Dto
 */
@Data
public class SearchChatUserFromEsResp implements Serializable {
    private List<SearchWeworkUserDto> searchWeworkUserDtos;
    private PageDto pageDto;
}
