package com.syrizo.scrm.service;

import com.syrizo.scrm.common.enums.meeting.MeetingLiveDeliveryAuthMode;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dto.MeetingCustomerInfoDto;

/**
 * URL 相关复用方法单独抽离，避免循环依赖
 */
public interface MeetingUrlCommonService {
		/**
		 * 获取会议授权链接
		 */
		String getMeetingAuthUrl(Long corpId, String state, String userid, String fullUrl,
														 boolean isPlayback, String meetingNum, String contactId, Integer type);

		/**
		 * 会议授权成功后，处理客户信息（通过 unionId/code 获取客户基础信息）
		 */
		MeetingCustomerInfoDto handleCustomerInfoWhenAuthorized(String customerKey, String authAppId, Meeting meeting, String code,
																													 String fullUrl, String unionId,
																													 String playbackUrl, String userId, Integer channelId,
																													 MeetingLiveDeliveryAuthMode mode);

		/**
		 * 根据 unionId 获取客户信息（非静默授权时，通过链接参数取到的是 unionId，需再换取 contactId）
		 */
		void unionId2contactId(String code, String corpId, String majorCorpId);

		/**
		 * 拼接会议链接
		 *
		 * @param type 1：使用会议链接，2：使用回放界面链接
		 */
		String buildMeetingIntoUrl(String corpId, Long channelId, String playbackUrl, String userId,
															 MeetingSetting meetingSetting, Long bizId, String meetingNum, int type);

		/**
		 * 回放：处理授权成功后的客户信息
		 */
		MeetingCustomerInfoDto handlePlaybackCustomerInfoWhenAuthorized(Meeting meeting, String customerKey,
																																		String bizId, String code,
																																		String playbackUrl,
																																		String unionId,
																																		MeetingLiveDeliveryAuthMode mode);

		/**
		 * 回放的跳转会议 是originUrl 还是 转为极简的url
		 * 主要是为了回放二维码上的参数过多，过于复杂，导致扫描不成功
		 */
		String buildPlaybackUrlToCommonDomainUrl(Long corpId, String bizId, String params, String authAppId,
																						 String code);

		/**
		 * 构建原始会议链接，并根据需求生成 customerStr
		 * @return customerStr
		 */
		String buildOriginMeetingUrlAndGenCustomerStr(Meeting meeting, String customerKey, String code, String playbackUrl,
																									String ipStr, String paramEncry, String nickName, boolean isPlayback, boolean
																															isCountViewCount);

		/**
		 * 新增加密表和关系表
		 */
		MeetingCustomerParamEncryRelation insertParamEncryRelation(String customerKey, String code, Long ipStr, Long channelId,
																															 String code2, String authAppId, Long corpId,
																															 boolean b);

		/**
		 * 新增加密表
		 */
		void insertParamEncry(Long corpId, String customerKey, String ipStr, String nickName, String paramEncry,
													Long channelId, String authAppId, Long code);

		/**
		 * 会议暖场小程序链接
		 * @param inviteParam 邀请参数
		 * @return 暖场小程序链接
		 */
		String buildQuickEnterUrl(String inviteParam);

		/**
		 * 会议导购小程序链接
		 * @param inviteParam 邀请参数
		 * @return 会议导购小程序链接
		 */
		String buildPrepareUrl(String inviteParam);
}
