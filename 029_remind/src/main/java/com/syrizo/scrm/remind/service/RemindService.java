package com.syrizo.scrm.remind.service;

import cn.mirevo.wework.sdk.entity.agent.SendMsgResult;
import cn.mirevo.wework.sdk.entity.msg.Article;

import com.syrizo.scrm.remind.dto.req.AddRemindReqDto;
import com.syrizo.scrm.remind.dto.req.AddSopRemindDto;
import com.syrizo.scrm.remind.dto.req.DelSopRemindDto;
import com.syrizo.scrm.remind.dto.req.DisableRemindReqDto;
import com.syrizo.scrm.remind.dto.req.ModRemindReqDto;
import com.syrizo.scrm.remind.dto.req.RemindUserListReqDto;
import com.syrizo.scrm.remind.dto.resp.RemindUserRespDto;

import java.util.Collection;
import java.util.List;

/**
 * Reminder configuration, message sending and SOP reminder scheduling on enterprise WeChat.
 */
public interface RemindService {

    /**
     * 添加提醒
     * @param addRemindReqDto
     */
    void addRemind(AddRemindReqDto addRemindReqDto);

    /**
     * 修改提醒
     * @param modRemindReqDto
     */
    void modRemind(ModRemindReqDto modRemindReqDto);

    /**
     * 禁用提醒
     * @param remindReqDto
     */
    void disableRemind(DisableRemindReqDto remindReqDto);

    /**
     * 获取提醒的企业微信成员列表
     * @param remindUserListReqDto
     */
    List<RemindUserRespDto> getRemindWeworkUserList(RemindUserListReqDto remindUserListReqDto);

    /**
     * 企业微信提醒
     */
    void qyRemind(String dataId);

    /**
     * 发送提醒消息
     * @param target
     * @param sendContent
     * @return
     */
    SendMsgResult sendMsg(String corpId, String target, String sendContent);

    /**
     * 异步发送提醒消息
     * @param target
     * @param sendContent
     * @return
     */
    String asyncSendMsg(String corpId, String target, String sendContent);

    /**
     * 发送图文消息
     * @param corpId
     * @param userId　接收消息的成员ID列表（多个接收者用‘|’分隔）
     * @param articles
     * @return
     */
    SendMsgResult sendNewMsg(String corpId, String userId, List<Article> articles);

    /**
     * 创建图文消息
     * @param title
     * @param description
     * @param url
     * @param picUrl
     * @return
     */
    Article setArticleNews(String title, String description, String url, String picUrl);

    /**
     * 添加sop提醒逻辑
     * @param sopRemindDtos
     */
    void addSopRemind(List<AddSopRemindDto> sopRemindDtos);

    /**
     * 删除sop提醒逻辑
     * @param sopRemindDtos
     */
    void delSopRemind(List<DelSopRemindDto> sopRemindDtos);

    /**
     * Removes SOP reminders for the given users within one corp.
     */
    void delSopRemindByUserIds(Long corpId, Collection<Long> userIds);

    /**
     * sop提醒任务
     */
    void sopRemindTask();
}
