/*
 * Holds a member search for the conversation screen by text, organisation nodes, member numbers,
 * customer, merchant and a chat-only flag, and checks that paging is given.
 */
package com.syrizo.scrm.dal.wework.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.List;

import lombok.Data;

/**
 * 会话界面的成员搜索
 */
@Data
public class WeworkUserListReq {

    private String query;

    /** 组织编号 */
    private List<String> nodeIds;

    /** 成员编号 */
    private List<String> weworkUserNums;

    private String contactId;

    private Long bizId;

    /** 只看有会话的成员 */
    private Integer onlyShowChatUser;

    private PageDto pageDto;

    public void validate() {
        // Only pageDto is checked; a null pageDto throws IllegalArgumentException with the message
        // text, and every other field may stay null.
        Preconditions.checkArgument(pageDto != null, "分页参数不能为空");
    }
}
