package com.syrizo.scrm.dal.follow.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface FollowRecordMapper extends Mapper<FollowRecord> {
    List<FollowRecord> queryAllRecord(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);
    /** id 大于 recordId 的记录 */
    List<FollowRecord> queryAllRecordByRecordId(@Param("corpId") String corpId, @Param("recordId") Long recordId, @Param("pageDto") PageDto pageDto);
    int queryAllRecordByRecordIdCount(@Param("corpId") String corpId, @Param("recordId") Long recordId);
}
