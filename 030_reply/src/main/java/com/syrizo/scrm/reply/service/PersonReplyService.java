/*
 * Contract for personal replies and the groups they belong to. Groups can be listed and are saved
 * as a batch through addOrModGroup. Replies are listed by a request DTO and then added, modified
 * or deleted one request at a time.
 */
package com.syrizo.scrm.reply.service;

import com.syrizo.scrm.reply.dto.request.PersonAddReqDto;
import com.syrizo.scrm.reply.dto.request.PersonDelReqDto;
import com.syrizo.scrm.reply.dto.request.PersonGroupModReqDto;
import com.syrizo.scrm.reply.dto.request.PersonListReqDto;
import com.syrizo.scrm.reply.dto.request.PersonModReqDto;
import com.syrizo.scrm.reply.dto.response.PersonGroupListRespDto;
import com.syrizo.scrm.reply.dto.response.PersonListRespDto;

import java.util.List;

public interface PersonReplyService {

    List<PersonGroupListRespDto> listGroup();

    /**
     * Takes a list, so one call carries every group to be added or changed.
     */
    void addOrModGroup(List<PersonGroupModReqDto> personGroupModReqDto);

    List<PersonListRespDto> list(PersonListReqDto reqDto);

    void add(PersonAddReqDto reqDto);

    void mod(PersonModReqDto reqDto);

    void del(PersonDelReqDto reqDto);
}
