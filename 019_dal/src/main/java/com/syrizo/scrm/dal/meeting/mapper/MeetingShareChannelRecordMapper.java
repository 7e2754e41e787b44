/*
 * Lists the channel links a member created for one meeting, using the null-versus-empty rule on
 * channelIds that the method comment states.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingShareChannelRecord;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingShareChannelRecordMapper extends Mapper<MeetingShareChannelRecord> {

    /** 成员为会议生成的渠道链接; channelIds 为 null 时不限渠道, 为空集合时没有结果 */
    List<MeetingShareChannelRecord> queryMyMeetingShareLinks(@Param("weworkUserNum") String weworkUserNum,
            @Param("meetingId") Long meetingId, @Param("channelIds") Collection<Long> channelIds);
}
