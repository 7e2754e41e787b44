/*
 * Contract for quick tags. Add and modify share one request type, and delete needs only an id.
 * Tags are listed by request, while their groups are fetched page by page.
 */
package com.syrizo.scrm.reply.service;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.reply.dto.request.QuickTagAddOrModReqDto;
import com.syrizo.scrm.reply.dto.request.QuickTagListReqDto;
import com.syrizo.scrm.reply.dto.response.QuickTagGroupRespDto;
import com.syrizo.scrm.reply.dto.response.QuickTagRespDto;

import java.util.List;

public interface QuickTagService {

    void add(QuickTagAddOrModReqDto addOrModReqDto);

    void mod(QuickTagAddOrModReqDto addOrModReqDto);

    /**
     * Takes a bare id rather than a request DTO, unlike add and mod.
     */
    void del(String id);

    //标签获取
    List<QuickTagRespDto> list(QuickTagListReqDto requestDto);

    List<QuickTagGroupRespDto> getTagGroups(PageDto page);

}
