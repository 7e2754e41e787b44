package com.syrizo.scrm.service;

import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dto.GoodsDetailOfficialAuthUrlDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds and redirects to meeting, playback and goods detail links after authorisation.
 */
public interface MeetingUrlService {

    /**
     *  获取化心会议链接 code\jsCode\state 由异常拦截器获取。
     * @param meetingNum 会议号
     * @param userid  1①打开来源-邀请,通过codde 获取UserId；2打开来源-侧边栏 userId不能为空；
     * @param code  code和jsCode 不能同时为空
     * @param state
     * @return
     */
    String getBackendMeetingCommerceUrl(Long corpId, String meetingNum, String userid, String code, String state, boolean isPlayback);
    /**
     * Writes the result straight to the response instead of returning it, so callers must not
     * write to the response afterwards.
     */
    void backendMeetingCommerceUrlResponse(String corpId, String customerKind, String state, boolean isPlayback, HttpServletRequest request, HttpServletResponse response);

    /**
     *  获取化心会议链接 customerKey\code\jsCode\state 由异常拦截器获取。
     * @param meetingNum 会议号
     * @param userid  1①打开来源-邀请,通过codde 获取UserId；2打开来源-侧边栏 userId不能为空；
     * @param customerKey  customerKey和jsCode 不能同时为空
     * @param state
     * @return
     */
    String getWechatAuthMeetingCommerceUrl(Long corpId, String meetingNum, String userid, String customerKey, String state, boolean isPlayback);

    /**
     * 静默获取企微信息方式
     * @param authAppId
     * @param meetingNum    会议号
     * @param code
     * @param redirectUrl
     */
    void authRedirect(String code, String meetingNum, String authAppId, String majorCorpId, String redirectUrl,
                      HttpServletRequest request, HttpServletResponse response);

    /**
     * 静默获取企微信息方式-获取回放链接
     * @param code
     * @param meetingNum    回放链接
     */
    void playbackUrlRedirect(String code, String meetingNum,
                             HttpServletRequest request, HttpServletResponse response);


    /**
     * The boolean is passed through as given and is not named in this signature.
     */
    String getWechatAuthMeetingCommercePlaybackUrl(Meeting meeting, boolean b);

    /**
     * Builds the official account authorisation link for the goods detail page of a meeting.
     */
    GoodsDetailOfficialAuthUrlDto buildGoodsDetailOfficialAuthUrl(Meeting meeting, String bizId, String channelId, String playStartUrl);

    /**
     * Takes two pairs of channelId and bizId strings; keep the argument order exactly as declared,
     * since swapped values still compile.
     */
    void goodsDetailAuthRedirect(String s, String corpId, String bizId, String channelId, String channelId1, String bizId1, HttpServletResponse response);
}
