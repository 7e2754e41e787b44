/*
 * Handles ordinary messages that followers send to an official account. Each receive method logs
 * the message and hands it to dispatch, and text first has its content decoded. dispatch drops
 * messages whose msgId is already stored, resolves the account and the fan (pulling the fan from
 * WeChat when it is missing locally) and stores the message through generateRecord. Then, for
 * verified service accounts only, it triggers the recommend engine and, for text, runs the
 * auto-reply chain. generateRecord writes the message row and starts a media upload for types that
 * need one.
 */
package com.syrizo.scrm.callback.service.impl;

import cn.mirevo.scrm.weixin.autoreply.service.ActivityAutoReplyService;
import cn.mirevo.scrm.weixin.autoreply.service.ChatGptAutoReplyService;
import cn.mirevo.scrm.weixin.autoreply.service.KeywordAutoReplyService;
import cn.mirevo.scrm.weixin.autoreply.service.RecvMsgAutoReplyService;
import cn.mirevo.scrm.weixin.enums.MsgSendType;
import cn.mirevo.scrm.weixin.enums.MsgSyncStatus;
import cn.mirevo.scrm.weixin.enums.biz.recommend.BehaviorType;
import cn.mirevo.scrm.weixin.material.service.FansMediaUploadService;
import cn.mirevo.scrm.weixin.message.dto.MsgData;
import cn.mirevo.scrm.weixin.message.service.MessageService;
import cn.mirevo.scrm.weixin.recommend.service.RecommendService;
import cn.mirevo.scrm.weixin.sdk.emoji.WxEmojiUtils;
import cn.mirevo.scrm.weixin.sdk.emoji.WxExpressionUtils;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.BaseReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.ImageReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.LinkReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.LocationReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.ShortVideoReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.TextReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.VideoReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.VoiceReqMsg;

import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.callback.service.ReceiveMessageService;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccountMessage;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.dal.official.fans.entity.OfficialAccountFans;
import com.syrizo.scrm.dal.official.fans.mapper.OfficialAccountFansMapper;
import com.syrizo.scrm.syncdata.service.OfficialFansSyncService;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReceiveMessageServiceImpl implements ReceiveMessageService {
    private static final Logger log = LoggerFactory.getLogger(ReceiveMessageServiceImpl.class);
    @Autowired
    private OfficialAccountMapper officialAccountMapper;

    @Autowired
    private OfficialAccountFansMapper officialAccountFansMapper;

    @Autowired
    private MessageService messageService;

    @Autowired
    private ActivityAutoReplyService activityAutoReplyService;

    @Autowired
    private KeywordAutoReplyService keywordAutoReplyService;

    @Autowired
    private RecvMsgAutoReplyService recvMsgAutoReplyService;

    @Autowired
    private ChatGptAutoReplyService chatGptAutoReplyService;

    @Autowired
    private FansMediaUploadService fansMediaUploadService;

    @Autowired
    private OfficialFansSyncService officialFansSyncService;

    @Autowired
    private RecommendService recommendService;

    /**
     * Content passes through the expression decoder and then the emoji decoder and is written back
     * onto the message, so both the stored record and the auto-reply services receive the decoded
     * text.
     */
    @Override
    public void receiveText(TextReqMsg msg) {
        log.info("receive text msg={}", msg);
        String content = msg.getContent();
        content = WxExpressionUtils.decode(content);
        content = WxEmojiUtils.decode(content);
        msg.setContent(content);
        dispatch(msg);
    }

    @Override
    public void receiveImage(ImageReqMsg msg) {
        log.info("receive image msg={}", msg);
        dispatch(msg);
    }

    @Override
    public void receiveVoice(VoiceReqMsg msg) {
        log.info("receive voice msg={}", msg);
        dispatch(msg);
    }

    @Override
    public void receiveVideo(VideoReqMsg msg) {
        log.info("receive video msg={}", msg);
        dispatch(msg);
    }

    @Override
    public void receiveShortVideo(ShortVideoReqMsg msg) {
        log.info("receive shortvideo msg={}", msg);
        dispatch(msg);
    }

    @Override
    public void receiveLocation(LocationReqMsg msg) {
        log.info("receive location msg={}", msg);
        dispatch(msg);
    }

    @Override
    public void receiveLink(LinkReqMsg msg) {
        log.info("receive link msg={}", msg);
        dispatch(msg);
    }

    /**
     * The early returns below differ in whether the message is stored. A duplicate msgId or an
     * unknown account stores nothing. An unreachable fan, a blacklisted fan, an unverified account
     * or a non-service account stores the message but triggers no recommend step and no reply.
     */
    private void dispatch(BaseReqMsg msg) {
        String openId = msg.getFromUserName();  // 用户openid
        String userName = msg.getToUserName();  // 公众号的微信号（原始ID）
        Long msgId = msg.getMsgId();
        // The duplicate check uses WeChat's msgId, so a message delivered again is neither stored
        // twice nor replied to twice.
        if (messageService.msgExist(msgId)) {
            log.info("接收到已存在的消息 msgId={}", msgId);
            return;
        }
        OfficialAccount officialAccount = officialAccountMapper.getByUserName(userName);
        if (officialAccount == null) {
            log.warn("OfficialAccount not found with userName={}", userName);
            return;
        }
        // A blank appId throws IllegalArgumentException and aborts dispatch before any record is
        // written.
        Preconditions.checkArgument(StringUtils.isNotBlank(officialAccount.getAppId()), "公众号的appid为空");
        String appId = officialAccount.getAppId();  // 公众号的appid
        OfficialAccountFans fans = officialAccountFansMapper.queryByAppIdOpenId(appId, openId);
        if (fans == null) {
            log.info("收到粉丝消息但是本地找不到粉丝，尝试从微信服务器拉取。appId={},openId={}", appId, openId);
            // An unknown fan is pulled through the same sync used for follows, with the current
            // time in milliseconds and no event key; on success the fan is read again from the
            // local table.
            boolean downSucc = officialFansSyncService.onSubscribe(appId, openId, new Date().getTime(), null);
            if (!downSucc) {
                log.warn("公众号:{}, 粉丝:{} 从微信服务器拉取不到信息!", appId, openId);
                generateRecord(msg, appId, officialAccount.getBizId(), officialAccount.getCorpId());
                return;
            } else {
                fans = officialAccountFansMapper.queryByAppIdOpenId(appId, openId);
            }
        }
        // A fan whose isInBlacklist equals 1 still has the message stored, but gets no recommend
        // trigger and no reply.
        if (fans.getIsInBlacklist() == 1) {
            log.warn("公众号:{}, 粉丝:{} 已经被拉黑，消息入库，不分配客服!", officialAccount.getNickName(), fans.getNickname());
            generateRecord(msg, appId, officialAccount.getBizId(), officialAccount.getCorpId());
            return;
        }
        // The record is written before the account-type checks, so unverified and non-service
        // accounts still keep their message history.
        generateRecord(msg, appId, officialAccount.getBizId(), officialAccount.getCorpId());
        // verifyType为0表示已通过微信认证
        if (officialAccount.getVerifyType() != 0) {
            log.warn("公众号未经过微信认证，无法使用客服消息功能。appId={}, serviceType={}, verifyType={}",
                    officialAccount.getAppId(), officialAccount.getServiceType(), officialAccount.getVerifyType());
            return;
        }
        // serviceType为2表示服务号
        if (officialAccount.getServiceType() != 2) {
            log.warn("公众号类型不是服务号，无法使用客服消息功能。appId={}, serviceType={}, verifyType={}",
                    officialAccount.getAppId(), officialAccount.getServiceType(), officialAccount.getVerifyType());
            return;
        }
        // 触发推荐引擎
        recommendService.trigger(officialAccount, openId, BehaviorType.SEND_MSG.getValue(), "");
        // Only text messages continue to the auto-reply chain; other types stop after the
        // recommend trigger.
        if (!(msg instanceof TextReqMsg)) {
            return;
        }
        TextReqMsg textMsg = (TextReqMsg) msg;
        String content = textMsg.getContent();
        // 1.进行活动关键字自动回复
        boolean handled = activityAutoReplyService.onRecvMsg(appId, openId, content);
        if (handled) {
            return;
        }
        // 2.进行关键字自动回复
        handled = keywordAutoReplyService.onRecvMsg(appId, openId, content);
        if (handled) {
            return;
        }
        // 3.进行其他所有消息自动回复
        recvMsgAutoReplyService.onRecvMsg(appId, openId, content);

        //4.chatgpt回复
        handled = chatGptAutoReplyService.onRecvMsg(appId, openId, content);
        if (handled) {
            return;
        }
    }

    /**
     * Builds and saves the stored form of a received message. The MsgData built from the request
     * is stored as JSON in content, sendType is RECV, and createTime converts the request's
     * seconds to milliseconds, so 1700 becomes 1700000.
     */
    private void generateRecord(BaseReqMsg req, String appId, Long bizId, String corpId) {
        MsgData msgData = new MsgData(req);
        OfficialAccountMessage message = new OfficialAccountMessage();
        message.setBizId(bizId);
        message.setCorpId(corpId);
        message.setOpenId(req.getFromUserName());
        message.setAppId(appId);
        message.setMsgId(req.getMsgId());
        message.setMsgType(req.getMsgType());
        message.setContent(JacksonUtil.obj2Str(msgData));
        message.setSendType(MsgSendType.RECV.getValue());
        message.setCreateTime(new Date(req.getCreateTime() * 1000L));
        message.setServantSessionId(-1L);
        message.setUserId(-1L);
        // Types that fansMediaUploadService reports as needing sync start as PENDING; all other
        // types are stored as SUCCESS straight away.
        boolean needSync = fansMediaUploadService.needSync(message.getMsgType());
        if (needSync) {
            message.setSyncStatus(MsgSyncStatus.PENDING.getValue());
        } else {
            message.setSyncStatus(MsgSyncStatus.SUCCESS.getValue());
        }
        messageService.saveMsg(message);
        // The upload receives the saved message and the same MsgData only after saveMsg returns,
        // so the stored row already exists with PENDING status when it starts.
        if (needSync) {
            fansMediaUploadService.asyncUpload(message, msgData);
        }
    }
}
