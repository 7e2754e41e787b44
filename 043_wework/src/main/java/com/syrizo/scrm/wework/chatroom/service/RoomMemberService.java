/*
 * Declares the chat-room member detail query, which answers a RoomMemberReqDto with a list of
 * RoomMemberRespDto.
 */
package com.syrizo.scrm.wework.chatroom.service;

import com.syrizo.scrm.wework.chatroom.dto.request.RoomMemberReqDto;
import com.syrizo.scrm.wework.chatroom.dto.response.RoomMemberRespDto;

import java.util.List;

public interface RoomMemberService {


    /**
     * 群成员明细
     * @param roomMemberReqDto roomMemberReqDto
     */
    List<RoomMemberRespDto> queryMemberList(RoomMemberReqDto roomMemberReqDto);
}
