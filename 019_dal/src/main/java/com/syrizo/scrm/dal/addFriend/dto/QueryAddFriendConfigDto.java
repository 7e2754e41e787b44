/*
 * Holds the corp, user-id set and paging input that AddFriendConfigMapper's countList and
 * queryList take as their single argument.
 */
package com.syrizo.scrm.dal.addFriend.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Set;

import lombok.Data;

@Data
public class QueryAddFriendConfigDto {

    private String corpId;

    private Set<String> weworkUserIds;

    private PageDto pageDto;
}
