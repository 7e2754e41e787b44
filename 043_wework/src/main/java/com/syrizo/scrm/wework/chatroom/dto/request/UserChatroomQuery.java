/*
 * Describes a lookup of one wework user's chat groups, scoped by bizId or corpId.
 */
package com.syrizo.scrm.wework.chatroom.dto.request;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class UserChatroomQuery {

    private Long bizId;
    private String corpId;
    private String query;
    private List<String> chatroomIds;
    private String weworkUserId;

    /**
     * 1 查询为坐席的群
     * 其它的不需要传
     */
    private Integer useAgent;

    public void validate() {
        // Either scope is enough: a bizId with a blank corpId passes, but both missing fails.
        Preconditions.checkArgument(bizId != null || StringUtils.isNotBlank(corpId),"bizId,corpId不能同时为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserId),"weworkUserId不能为空");
    }
}
