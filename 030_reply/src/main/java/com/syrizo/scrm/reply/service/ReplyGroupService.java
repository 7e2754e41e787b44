/*
 * Contract for reply groups. Listing, adding, modifying and deleting groups each take their own
 * request DTO, and only the listing returns data.
 */
package com.syrizo.scrm.reply.service;

import com.syrizo.scrm.reply.dto.request.GroupAddReqDto;
import com.syrizo.scrm.reply.dto.request.GroupDeleteReqDto;
import com.syrizo.scrm.reply.dto.request.GroupListReqDto;
import com.syrizo.scrm.reply.dto.request.GroupModReqDto;
import com.syrizo.scrm.reply.dto.response.GroupListRespDto;

import java.util.List;

public interface ReplyGroupService {

    List<GroupListRespDto> groupList(GroupListReqDto groupListReqDto);

    void add(GroupAddReqDto groupAddReqDto);

    void mod(GroupModReqDto groupModReqDto);

    void delete(GroupDeleteReqDto groupDeleteReqDto);
}
