/*
 * Data access for conversation-archive signups: a filtered page and its count, both using one
 * ConArchiveListDto, and an edit taken from ConArchiveModDto.
 */
package com.syrizo.scrm.dal.biz.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.biz.dto.ConArchiveListDto;
import com.syrizo.scrm.dal.biz.dto.ConArchiveModDto;
import com.syrizo.scrm.dal.biz.entity.ConversationArchive;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ConversationArchiveMapper extends Mapper<ConversationArchive> {
    /** 按条件分页查询, 新建的在前 */
    List<ConversationArchive> getArchiveList(@Param("dto") ConArchiveListDto dto, @Param("pageDto") PageDto pageDto);

    Integer getCountByArchiveList(@Param("dto") ConArchiveListDto dto);

    int updateArchive(ConArchiveModDto dto);
}
