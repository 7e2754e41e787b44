/*
 * Paged query for friends added through one link, filtered by member, name, mobile, add status and
 * chat status.
 */
package com.syrizo.scrm.acquisition.dto;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.io.Serializable;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class LinkFriendDetailReq implements Serializable {

    /** 链接id */
    private String id;

    /** 企微成员id */
    private String weworkUserId;

    /** 姓名 */
    private String name;

    /** 手机号 */
    private String mobile;

    /** 添加企微状态 */
    private Integer addWeworkStatus;

    /** 聊天状态 */
    private Integer chatStatus;

    /** 分页 */
    private PageDto pageDto;

    /**
     * Only the link id is required; every filter and pageDto may stay null.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "链接id不能为空");
    }

}
