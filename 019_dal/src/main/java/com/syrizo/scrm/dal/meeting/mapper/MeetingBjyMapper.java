/*
 * Defines data access for room records. tk.mybatis Mapper supplies generic CRUD for MeetingBjy,
 * and each declared method runs a statement defined outside this interface, bound to its @Param
 * names. updateOverride and getBjyMeetingList work together: once a room is marked as taken by a
 * meeting, it stops showing in the list of rooms still free.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.meeting.dto.MeetingBjyInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 商户的百家云直播间；查询只看未删除的
 */
public interface MeetingBjyMapper extends Mapper<MeetingBjy> {

    /** 房间号 -> 房间类型(is_private) */
    @MapF2F
    Map<String, Integer> queryRoomPrivate(@Param("roomIds") Collection<String> roomIds, @Param("bizId") Long bizId,
            @Param("corpId") String corpId);

    /**
     * Returns a single row; if the statement matches several rows, MyBatis throws rather than
     * picking one.
     */
    MeetingBjy getBjyMeeting(@Param("roomId") String roomId, @Param("bizId") Long bizId, @Param("corpId") String corpId);

    /** 标记房间已被会议占用 */
    int updateOverride(@Param("roomId") String roomId, @Param("bizId") Long bizId, @Param("corpId") String corpId);

    /** 还没被会议占用的房间, 标题模糊匹配, 按创建时间倒序分页 */
    List<MeetingBjy> getBjyMeetingList(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("title") String title,
            @Param("offset") Integer offset, @Param("limit") Integer limit);

    /**
     * The total for getBjyMeetingList's paging: same biz, corp and title filters without offset
     * and limit, so both must change together.
     */
    int getBjyMeetingListCount(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("title") String title);

    /**
     * Filters by roomId and corpId only, with no bizId parameter, unlike the other methods here.
     */
    int updatePrivateSetting(@Param("isPrivate") Integer isPrivate, @Param("roomId") String roomId, @Param("corpId") String corpId);

    /**
     * Inserts the whole list in one statement and returns the affected row count.
     */
    int addBjyMeeting(@Param("list") List<MeetingBjyInfo> list);

    /**
     * Takes bizId and room ids but no corpId.
     */
    List<MeetingBjy> queryListByRoomIds(@Param("bizId") Long bizId, @Param("roomIds") Collection<String> roomIds);
}
