/*
 * Defines data access for meeting customers. tk.mybatis gives generic CRUD, and the declared
 * queries find customers not yet linked, match by name or mobile prefix or by parameter string,
 * update message counts in bulk, and list a meeting's customers. queryMeetingCustomerByMeetingId
 * reuses the room-user query with no user filter.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerInfo;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingCustomerInfoMapper extends Mapper<MeetingCustomerInfo> {
    /** 商户下还未关联企微客户、有 appId 和 openId 的会议客户；openId、appId 非空时再按其过滤 */
    List<MeetingCustomerInfo> queryAllUnbindWithWework(@Param("bizId") Long bizId, @Param("openId") String openId,
            @Param("appId") String appId);

    /** 直播下名称或手机号以 name 开头的客户 */
    List<MeetingCustomerInfo> queryByContactName(@Param("bizId") Long bizId, @Param("name") String name,
            @Param("meetingId") Long meetingId);

    /** 直播下这些客户参数串的客户 */
    List<MeetingCustomerInfo> queryCustomerByStr(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("customerStrs") Collection<String> customerStrs);

    /** 按 id 修改发言数 */
    int batchUpdateSendMsgCount(@Param("list") List<MeetingCustomerInfo> list);

    /** 会议下这些百家云用户的客户; bjyNumbers 为 null 时不限 */
    List<MeetingCustomerInfo> queryMeetingCustomerByNumber(@Param("bizId") Long bizId, @Param("meetingId") Long meetingId,
            @Param("bjyNumbers") Collection<String> bjyNumbers);

    /** 会议下的全部客户 */
    default List<MeetingCustomerInfo> queryMeetingCustomerByMeetingId(Long bizId, Long meetingId) {
        // Passes null for bjyNumbers, which the comment on queryMeetingCustomerByNumber gives as
        // no filter, so the whole meeting comes back.
        return queryMeetingCustomerByNumber(bizId, meetingId, null);
    }
}
