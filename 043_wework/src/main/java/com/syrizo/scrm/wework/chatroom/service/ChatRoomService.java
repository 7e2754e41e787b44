/*
 * Declares the chat-room operations: room lookups by user, business and ids, a search-string
 * query, room lists and details, and room remarks. It extends BDataOptionService, so
 * implementations must also provide what that interface declares.
 */
package com.syrizo.scrm.wework.chatroom.service;

import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.scrm.common.service.BDataOptionService;
import com.syrizo.scrm.dal.wework.dto.WeworkChatroomDto;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.wework.chatroom.dto.request.QueryChatRoomListReq;
import com.syrizo.scrm.wework.chatroom.dto.request.RoomAttachRemarkReqDto;
import com.syrizo.scrm.wework.chatroom.dto.request.RoomRemarkReqDto;
import com.syrizo.scrm.wework.chatroom.dto.request.UserChatroomQuery;
import com.syrizo.scrm.wework.chatroom.dto.response.ChatRoomRespDto;

import java.util.Collection;
import java.util.List;

/**
 * <p> 类描述： chat room服务类</p>
 *
 */
public interface ChatRoomService extends BDataOptionService {


    /**
     * Takes the same arguments as AgentChatRoomService.selectRoomList, with a wework user id added
     * first.
     */
    List<WeworkChatRoom> selectRoomList(String weworkUserId, Long bizId, Collection<String> chatRoomIds);


    /**
     * isStandard is passed as a String, not as an Integer flag like those in the response DTOs.
     */
    List<WeworkChatRoom> queryListByWeworkUserIdNameQuery(String weworkUserId, Long bizId, String search,String isStandard);

    /**
     * 群列表
     * @param req QueryChatRoomListReq
     */
    List<ChatRoomRespDto> roomList(QueryChatRoomListReq req);

    /**
     * Returns the data-layer WeworkChatroomDto, not the ChatRoomRespDto that roomList and
     * queryRoomDetail return.
     */
    List<WeworkChatroomDto> queryUserChatroom(UserChatroomQuery userChatroomQuery);

    /**
     * Takes only the room id, with no business id, unlike the list lookups above.
     */
    ChatRoomRespDto queryRoomDetail(String weworkRoomId);

    /**
     * 群备注下拉
     */
    List<IdAndNameDto> roomRemarkList(RoomRemarkReqDto roomId);


    /**
     * 群备注
     */
    void attachRemark(RoomAttachRemarkReqDto roomId);
}
