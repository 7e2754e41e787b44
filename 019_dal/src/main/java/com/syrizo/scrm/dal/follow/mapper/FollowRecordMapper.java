/*
 * Reads follow-ups for a company, a page at a time or after a given id, and per member and
 * customer for detail views.
 */
package com.syrizo.scrm.dal.follow.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.follow.dto.FollowContentInfo;
import com.syrizo.scrm.dal.follow.dto.FollowRecordInfo;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Every method here is scoped by corpId, not bizId.
 */
public interface FollowRecordMapper extends Mapper<FollowRecord> {
    /**
     * Pages all of a company's records with pageDto.
     */
    List<FollowRecord> queryAllRecord(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);
    /** id 大于 recordId 的记录 */
    List<FollowRecord> queryAllRecordByRecordId(@Param("corpId") String corpId, @Param("recordId") Long recordId, @Param("pageDto") PageDto pageDto);
    /**
     * Counts the same rows queryAllRecordByRecordId returns; with recordId 100, only ids from 101
     * up are counted, so the two calls pair as total and page.
     */
    int queryAllRecordByRecordIdCount(@Param("corpId") String corpId, @Param("recordId") Long recordId);
    /** 员工对客户的跟进记录，新的在前 */
    List<FollowContentInfo> queryFollowContentList(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum, @Param("contactId") String contactId);
    /** 员工对客户的跟进记录（时间和跟进内容），新的在前 */
    List<FollowRecordInfo> queryFollowRecordList(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum, @Param("contactId") String contactId);
}
