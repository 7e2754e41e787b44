package com.syrizo.scrm.acquisition.service;

import cn.mirevo.wework.sdk.callback.corp.external.DelExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.DelFollowUser;

import com.syrizo.scrm.acquisition.dto.AcquisitionDto;
import com.syrizo.scrm.acquisition.dto.CreateLinkReq;
import com.syrizo.scrm.acquisition.dto.LinkDto;
import com.syrizo.scrm.acquisition.dto.LinkFriendDetailReq;
import com.syrizo.scrm.acquisition.dto.LinkFriendDetailResp;
import com.syrizo.scrm.acquisition.dto.LinkLevelReq;
import com.syrizo.scrm.acquisition.dto.LinkListReq;
import com.syrizo.scrm.acquisition.dto.LinkQuotaDto;
import com.syrizo.scrm.event.context.ReplyContext;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Operations for WeWork customer-acquisition links: link CRUD and listing, quota, the add-friend
 * detail list, redirect, and join-record upkeep driven by contact-change callbacks.
 */
public interface WeworkAcquisitionService {

    /**
     * 创建获客链接
     *
     * @param req
     * @return
     */
    String createLink(CreateLinkReq req);

    /**
     * 删除获客链接
     *
     * @param num
     */
    void deleteLink(String num);

    /**
     * 编辑获客链接
     *
     * @param req
     */
    void editLink(CreateLinkReq req);

    /**
     * 获客链接列表
     *
     * @param req
     * @return
     */
    List<LinkDto> linkList(LinkListReq req);

    /**
     * 获取链接列表步骤二
     *
     * @param req
     * @return
     */
    List<AcquisitionDto> linkListByLevel(LinkLevelReq req);

    /**
     * 获取企业上限
     *
     * @return
     */
    LinkQuotaDto linkQuota();

    /**
     * 添加客户详情
     *
     * @param req
     * @return
     */
    List<LinkFriendDetailResp> linkAddFriendDetail(LinkFriendDetailReq req);

    /**
     * 获客链接跳转
     *
     * @param response
     */
    void redirect(HttpServletResponse response, String acquisitionNum);


    /**
     * 领取欢迎语回调
     * @param context
     */
    void addFriendCallback(ReplyContext context);

    /**
     * 生成获客链接操作记录
     */
    void saveAcquisitionJoinRecord();

    /**
     * 更新获客操作记录-取消关注
     *
     * @param externalContact
     */
    void updateAcquisitionJoinRecordStatus(DelExternalContact externalContact);


    /**
     * 更新获客操作记录-取消好友
     *
     * @param delFollowUser
     */
    void updateAcquisitionJoinRecordStatus(DelFollowUser delFollowUser);

    /**
     * 刷新会话状态
     *
     * @param corpId
     * @param weworkUserId
     */
    void refreshChatStatus(Long corpId, String weworkUserId);

    /**
     * 获取分享链接
     * @param weworkAcquisitionNum
     * @return
     */
    String getShareUrl(String weworkAcquisitionNum);
}
