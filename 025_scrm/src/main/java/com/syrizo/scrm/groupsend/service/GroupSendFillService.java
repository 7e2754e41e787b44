/*
 * Declares fillers that take a contact, chatroom or QR-code multi-search request and return a
 * request of the same type, scoped by a dep string.
 */
package com.syrizo.scrm.groupsend.service;

import com.syrizo.scrm.groupsend.dto.request.MultiSearchChatroomReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchQrCodeReq;

public interface GroupSendFillService {

    /**
     * The contact and QR-code fillers also take a user id, while the chatroom filler takes only
     * dep.
     */
    MultiSearchContactReq fillContact(Long userId, String dep, MultiSearchContactReq multiSearchContactReq);

    MultiSearchChatroomReq fillChatroom(String dep, MultiSearchChatroomReq multiSearchChatroomReq);

    MultiSearchQrCodeReq fillQrCode(Long userId, String dep, MultiSearchQrCodeReq multiSearchQrCodeReq);

}
