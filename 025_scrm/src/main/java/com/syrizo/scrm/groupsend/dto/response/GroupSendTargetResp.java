/*
 * Response holding a query type and two lists of selected targets, one of contacts and one of
 * chatrooms, with Lombok @Data supplying accessors.
 */
package com.syrizo.scrm.groupsend.dto.response;

import com.syrizo.scrm.common.service.dto.SelectedChatroom2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import lombok.Data;

import java.util.List;

@Data
public class GroupSendTargetResp {

    /**
     * Boxed Integer, so it stays null when unset.
     */
    private Integer queryType;
    private List<SelectedContact2WeworkUserDto> contactList;
    private List<SelectedChatroom2WeworkUserDto> chatroomList;
}
