package com.syrizo.scrm.service;

import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;

import java.util.Date;

/**
 * Caches meetings, settings and invite bindings per corpId; each getter reads back what the
 * matching setter stored under the same keys.
 */
public interface MeetingCacheService {

    /**
     * 缓存会议
     * @param meeting
     */
    void setMeetingCache(Meeting meeting);

    /**
     * 根据会议号获取会议
     * @param meetingNum 会议号
     */
    Meeting getMeetingByNum(String meetingNum);

    /**
     * 记录 corpId:appId (外部应用授权后)
     * @param corpId
     * @param appId
     */
    void setOfficialAppId(Long corpId, String appId);

    /**
     * 获取当前企业的appID
     *
     * @param corpId
     * @return 当前企业对应的appID
     */
    String getOfficialAppId(Long corpId);

    /**
     * 设置会议配置到redis
     * @param corpId
     * @param meetingSetting
     */
    void setMeetingSetting(Long corpId, MeetingSetting meetingSetting);

    /**
     * 获取会议配置
     * @param corpId
     * @return
     */
    MeetingSetting getMeetingSetting(Long corpId);

    /**
     * 设置邀请id
     * @param corpId
     * @param corpMeetingId
     * @param expireTime
     * @param inviteId
     */
    void setInviteUserId(Long corpId, String corpMeetingId, Date expireTime, Long inviteId);

    /**
     * Reads back the invite id stored by setInviteUserId for the same corpId and corpMeetingId
     * pair.
     */
    Long getInviteUserId(Long corpId, String corpMeetingId);

    /**
     * 设置会议号创建人跟渠道关系
     * @param corpId
     * @param channelId
     * @param corpMeetingId
     */
    void setInviteChannel(Long corpId, Long channelId, String corpMeetingId);

    /**
     * 获取会议号创建人跟渠道关系
     * @param corpId
     * @param corpMeetingId
     * @return
     */
    Long getInviteChannel(Long corpId, String corpMeetingId);

    /**
     * 客户和会议链接中的参数的关联关系
     * @param meetingCustomerParamEncryRelation
     */
    void setParamEncryRelation(MeetingCustomerParamEncryRelation meetingCustomerParamEncryRelation,
                               Date expireTime);

    /**
     * Lookup is keyed by all six arguments, so every one must match the values of the relation
     * stored by setParamEncryRelation.
     */
    MeetingCustomerParamEncryRelation getParamEncryRelation(Long corpId, Long meetingId, String channelId, String inviteId, String encryParam, Long customerId);


    /**
     * 生成渠道邀请链接时绑定会议参数
     * @param corpId
     * @param meetingId
     * @param channelId
     * @param meetingParamDto
     */
    void setMeetingParamWhenGenChannelInvite(Long corpId, Long meetingId, Long channelId,
                                             MeetingParams meetingParamDto, Date expireTime);
    /**
     * Returns the parameters bound by setMeetingParamWhenGenChannelInvite for the same corp,
     * meeting and channel.
     */
    MeetingParams getMeetingParamByChannel(Long corpId, Long meetingId, Long channelId);

    /**
     * 侧边栏生成邀请链接时绑定会议参数
     * @param corpId
     */
    void setMeetingParamWhenSidebarGenInvite(Long corpId, Long meetingId, String userId,
                                             ParamEncry paramEncry, Date expireTime);
    /**
     * Returns the ParamEncry bound by setMeetingParamWhenSidebarGenInvite for the same corp,
     * meeting and userId.
     */
    ParamEncry getMeetingParamBySidebarInvite(Long corpId, Long meetingId, String userId);

    /**
     * 初始化会议设置
     * @param corpId
     */
    void initMeetingSetting(Long corpId);

    /**
     * Counterpart of setOfficialAppId: fills the corpId to appId mapping for one corp.
     */
    void initOfficialAppId(Long corpId);

    /**
     * Initialises the channel cache entries for the given corp.
     */
    void initChannelId(Long corpId);

    /**
     * Initialises the invite user entry for one user of the given corp.
     */
    void initInviteUserId(Long corpId, String userId);
}
