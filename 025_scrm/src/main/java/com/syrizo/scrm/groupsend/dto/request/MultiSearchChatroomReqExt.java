/*
 * Adds resolved user details and the records of excluded rooms to a chatroom search request, and
 * can be built from a plain request.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.dal.wework.dto.WeworkRoomDto;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.beans.BeanUtils;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class MultiSearchChatroomReqExt extends MultiSearchChatroomReq {

    /**
     * 企业微信用户信息
     */
    private List<WeworkUserDto> weworkUserInfos;

    /**
     * 不选中的群聊信息
     */
    private List<WeworkRoomDto> notSelectChatroomInfo;

    public MultiSearchChatroomReqExt() {
    }

    /**
     * copyProperties fills the inherited fields through matching getters and setters; list and set
     * references are shared rather than cloned, and the two added lists stay null.
     */
    public MultiSearchChatroomReqExt(MultiSearchChatroomReq chatroomReq) {
        BeanUtils.copyProperties(chatroomReq, this);
    }
}
