/*
 * Serves the notice list and the follow-up calendar. It provides paged queries with matching
 * counts, a batch update of the deal flag, per-day statistics, a backfill query and batch insert.
 */
package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.system.entity.Notice;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface NoticeMapper extends Mapper<Notice> {
    /**
     * One notice by its num, or null if none matches.
     */
    Notice queryByNum(@Param("num") String num);
    /** noticeTime 不晚于 findTime 的通知 */
    List<Notice> queryNotice(@Param("bizId") Long bizId, @Param("userId") Long userId, @Param("type") Integer type, @Param("haveDeal") Integer haveDeal, @Param("findTime") Date findTime, @Param("pageDto") PageDto pageDto);
    /**
     * Takes the filters of queryNotice without pageDto; pass the same values so the total matches
     * the page.
     */
    int countNotice(@Param("bizId") Long bizId, @Param("userId") Long userId, @Param("type") Integer type, @Param("haveDeal") Integer haveDeal, @Param("findTime") Date findTime);
    /**
     * The int is the number of rows the statement changed.
     */
    int updateDealByIds(@Param("ids") List<Long> ids);
    /** 跟进预约: noticeTime 在 [startTime, endTime] 内 */
    List<Notice> queryList(@Param("userId") Long userId, @Param("haveDeal") Integer haveDeal, @Param("startTime") Date startTime, @Param("endTime") Date endTime, @Param("pageDto") PageDto pageDto);
    /**
     * Count for queryList; same filters, no paging.
     */
    int countList(@Param("userId") Long userId, @Param("haveDeal") Integer haveDeal, @Param("startTime") Date startTime, @Param("endTime") Date endTime);
    /** 按天统计跟进预约, 结果放在 date/notFollowCount/followCount */
    List<Notice> statistic(@Param("userId") Long userId, @Param("startTime") Date startTime, @Param("endTime") Date endTime);
    /** 缺少 customerNum 的通知; bizId 为空时查全部 */
    List<Notice> queryBackFillList(@Param("bizId") Long bizId);
    int batchInsert(@Param("list") List<Notice> list);
}
