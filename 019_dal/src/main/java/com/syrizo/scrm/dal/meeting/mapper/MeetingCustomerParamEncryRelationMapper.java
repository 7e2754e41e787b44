/*
 * Defines data access for links between customers and parameter records: bulk insert, an update
 * keyed by encryNum, and a lookup across several meetings.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingCustomerParamEncryRelationMapper extends Mapper<MeetingCustomerParamEncryRelation> {
    /**
     * One statement for the whole list; returns the affected row count.
     */
    int batchInsert(@Param("list") List<MeetingCustomerParamEncryRelation> list);

    /** 按 encryNum 修改微信身份和百家云昵称、用户号、头像，只改非空的字段 */
    int updateByCustomerStr(MeetingCustomerParamEncryRelation relation);

    /** 这些直播下该客户参数串(encryNum)的观看关系 */
    List<MeetingCustomerParamEncryRelation> queryByCustomerStrAndMeetingIds(@Param("bizId") Long bizId,
            @Param("customerStr") String customerStr, @Param("meetingIds") List<Long> meetingIds);
}
