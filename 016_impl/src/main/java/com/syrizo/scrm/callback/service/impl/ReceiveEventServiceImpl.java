/*
 * Routes WeChat official-account event callbacks to the services that act on them. Subscribe,
 * scan, view and mini-program-view events first look up the target account from the event's
 * ToUserName. When no account is found they log a warning and stop, and subscribe and scan also
 * require a non-blank appId. A subscribe syncs the fan record first and only then runs channel QR
 * handling, the recommend trigger and the activity or default auto-reply. Unsubscribe, click and
 * job-finished events are passed straight to one service each, while location, picture and
 * scancode events are only logged.
 */
package com.syrizo.scrm.callback.service.impl;

import cn.mirevo.scrm.weixin.activity.dto.resp.EventKeyDto;
import cn.mirevo.scrm.weixin.autoreply.service.ActivityAutoReplyService;
import cn.mirevo.scrm.weixin.autoreply.service.ClickEventReplyService;
import cn.mirevo.scrm.weixin.autoreply.service.SubscribeAutoReplyService;
import cn.mirevo.scrm.weixin.channel.service.ChannelQrcodeService;
import cn.mirevo.scrm.weixin.enums.biz.ClickEventBizType;
import cn.mirevo.scrm.weixin.enums.biz.recommend.BehaviorType;
import cn.mirevo.scrm.weixin.message.service.MassMessageService;
import cn.mirevo.scrm.weixin.message.service.TemplateMsgService;
import cn.mirevo.scrm.weixin.recommend.service.RecommendService;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.LocationEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.LocationSelectEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.PicPhotoOrAlbumEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.PicSysPhotoEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.PicWeiXinEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.ScanCodePushEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.ScanCodeWaitMsgEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.ScanEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.SubscribeEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.UnsubscribeEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.job.MassSendJobFinishEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.job.TemplateSendJobFinishEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.menu.ClickEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.menu.ViewEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.menu.ViewMiniProgramEvent;

import com.syrizo.scrm.callback.service.ReceiveEventService;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.syncdata.service.OfficialFansSyncService;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReceiveEventServiceImpl implements ReceiveEventService {
    private static final Logger log = LoggerFactory.getLogger(ReceiveEventServiceImpl.class);

    /**
     * Maps the account's original ID, carried in the event's ToUserName, to the stored
     * OfficialAccount; every handler here that needs account data goes through it.
     */
    @Autowired
    private OfficialAccountMapper officialAccountMapper;

    @Autowired
    private OfficialFansSyncService officialFansSyncService;

    @Autowired
    private MassMessageService massMessageService;

    @Autowired
    private TemplateMsgService templateMsgService;

    @Autowired
    private SubscribeAutoReplyService subscribeAutoReplyService;

    @Autowired
    private ClickEventReplyService clickEventReplyService;

    @Autowired
    private ActivityAutoReplyService activityAutoReplyService;

    @Autowired
    private RecommendService recommendService;

    @Autowired
    private ChannelQrcodeService channelQrcodeService;

    /**
     * Handles a follow. The fan record is synced first, and if officialFansSyncService reports
     * failure the method returns with no channel, recommend or reply step. After a successful sync
     * it tries channel QR attribution, then the recommend trigger unless a channel claimed the
     * follow, then the activity auto-reply. It falls back to the default subscribe reply only when
     * the activity service did not handle the follow.
     */
    @Override
    public void onSubscribe(SubscribeEvent event) {
        log.info("Receive subscribe event={}", event);
        String openId = event.getFromUserName();  // 用户openid
        String userName = event.getToUserName();  // 公众号的微信号（原始ID）
        Long timestamp = event.getCreateTime() * 1000L;    // 秒级时间戳转为毫秒
        OfficialAccount officialAccount = officialAccountMapper.getByUserName(userName);
        if (officialAccount == null) {
            log.warn("OfficialAccount not found with userName={}", userName);
            return;
        }
        // Throws IllegalArgumentException when the stored account has a blank appId, so the fan
        // sync below never runs with an empty appId.
        Preconditions.checkArgument(StringUtils.isNoneBlank(officialAccount.getAppId()), "公众号的appid为空");
        String appId = officialAccount.getAppId();  // 公众号的appid
        String eventKey = event.getEventKey();  // 事件KEY值，qrscene_为前缀，后面为二维码的参数值
        boolean isSyncDataSuccess = officialFansSyncService.onSubscribe(appId, openId, timestamp, eventKey);
        if (isSyncDataSuccess) {
            if (!isOfficialActivity(eventKey, event.getTicket())) {
                event.setEventKey(eventKey);
            }
            boolean channelQrSubscribe = false;
            // Only keys with the qrscene_ prefix go to channel QR handling, and the prefix is cut
            // off first: qrscene_123 becomes 123, and onScan is told this is a follow by passing
            // true. A null key, or one without the prefix, skips this step and leaves
            // channelQrSubscribe false.
            if (eventKey != null && eventKey.startsWith("qrscene_")) {
                eventKey = eventKey.substring("qrscene_".length());
                boolean isSuc = channelQrcodeService.onScan(officialAccount, openId, eventKey, true);
                if (isSuc) {
                    channelQrSubscribe = true;
                }
            }
            // The subscribe behaviour goes to the recommend engine, with an empty extra value,
            // only when no channel QR code took the follow.
            if (!channelQrSubscribe) {
                recommendService.trigger(officialAccount, openId, BehaviorType.SUBSCRIBE.getValue(), "");
            }
            // eventKey is the stripped value here whenever the prefix was present, so the activity
            // service sees 123 rather than qrscene_123.
            boolean isHandled = activityAutoReplyService.onSubscribe(appId, openId, eventKey, timestamp);
            if (isHandled) {
                return;
            }
            subscribeAutoReplyService.onSubscribe(appId, openId, timestamp);
        }
    }

    /**
     * Passes the raw event to the fans sync service without the account lookup and appId check the
     * other handlers perform.
     */
    @Override
    public void onUnsubscribe(UnsubscribeEvent event) {
        log.info("Receive unsubscribe event={}", event);
        officialFansSyncService.onUnsubscribe(event);
    }

    /**
     * Handles a scan by an existing follower. Unlike onSubscribe there is no fan sync and no
     * prefix stripping: the raw event key goes to both the activity scan handler and channel QR
     * handling, with the flag set to false. The channel step runs whatever the activity step
     * returns.
     */
    @Override
    public void onScan(ScanEvent event) {
        log.info("Receive scan event={}", event);
        String openId = event.getFromUserName();
        String userName = event.getToUserName();
        Long timestamp = event.getCreateTime() * 1000L;    // 秒级时间戳转为毫秒
        OfficialAccount officialAccount = officialAccountMapper.getByUserName(userName);
        if (officialAccount == null) {
            log.warn("OfficialAccount not found with userName={}", userName);
            return;
        }
        Preconditions.checkArgument(StringUtils.isNoneBlank(officialAccount.getAppId()), "公众号的appid为空");
        String appId = officialAccount.getAppId();  // 公众号的appid
        activityAutoReplyService.onScan(appId, openId, event.getEventKey(), timestamp);
        channelQrcodeService.onScan(officialAccount, openId, event.getEventKey(), false);
    }

    /**
     * The location, picture and scancode events below are logged and otherwise ignored.
     */
    @Override
    public void onLocation(LocationEvent event) {
        log.info("Receive location event={}", event);
    }

    @Override
    public void onLocationSelect(LocationSelectEvent event) {
        log.info("Receive location_select event={}", event);
    }

    @Override
    public void onPicPhotoOrAlbum(PicPhotoOrAlbumEvent event) {
        log.info("Receive pic_photo_album event={}", event);
    }

    @Override
    public void onPicSysPhoto(PicSysPhotoEvent event) {
        log.info("Receive pic_sys_photo event={}", event);
    }

    @Override
    public void onPicWeixin(PicWeiXinEvent event) {
        log.info("Receive pic_weixin_event event={}", event);
    }

    @Override
    public void onScancodePush(ScanCodePushEvent event) {
        log.info("Receive scancode_push event={}", event);
    }

    @Override
    public void onScancodeWaitMsg(ScanCodeWaitMsgEvent event) {
        log.info("Receive scancode_waitmsg event={}", event);
    }


    /**
     * No account lookup happens here; the full event is handed to clickEventReplyService.
     */
    @Override
    public void onClick(ClickEvent event) {
        log.info("Receive click event={}", event);
        clickEventReplyService.onClick(event);
    }


    /**
     * Records a menu link click with the recommend engine and passes the jump URL from the event
     * key as the extra value; unlike subscribe and scan, no appId check is made.
     */
    @Override
    public void onView(ViewEvent event) {
        log.info("Receive view event={}", event);
        String openId = event.getFromUserName();  // 事件触发用户的openid
        String userName = event.getToUserName();  // 公众号的微信号（原始ID）
        String eventKey = event.getEventKey();  // 事件KEY值，跳转的URL
        OfficialAccount account = officialAccountMapper.getByUserName(userName);
        if (account == null) {
            log.warn("不存在此公众号:{}", userName);
            return;
        }
        // 触发推荐引擎
        recommendService.trigger(account, openId, BehaviorType.CLICK_MENU.getValue(), eventKey);
    }

    /**
     * Reports mini-program menu opens under the same CLICK_MENU behaviour, and through the same
     * lookup and trigger, as onView.
     */
    @Override
    public void onViewMiniProgram(ViewMiniProgramEvent event) {
        log.info("Receive view_miniprogram event={}", event);
        String openId = event.getFromUserName();  // 事件触发用户的openid
        String userName = event.getToUserName();  // 公众号的微信号（原始ID）
        String eventKey = event.getEventKey();  // 事件KEY值
        OfficialAccount account = officialAccountMapper.getByUserName(userName);
        if (account == null) {
            log.warn("不存在此公众号:{}", userName);
            return;
        }
        // 触发推荐引擎
        recommendService.trigger(account, openId, BehaviorType.CLICK_MENU.getValue(), eventKey);
    }

    /**
     * Job-finished callbacks go straight to the message service that handles that kind of job:
     * mass sends here, template sends below.
     */
    @Override
    public void onMassSendJobFinished(MassSendJobFinishEvent event) {
        log.info("Receive mess_send_job_finished event={}", event);
        massMessageService.massMessageEventCallback(event);
    }

    @Override
    public void onTemplateSendJobFinished(TemplateSendJobFinishEvent event) {
        log.info("Receive template_send_job_finished event={}", event);
        templateMsgService.onTemplateSendJobFinish(event);
    }

    /**
     * Unpacks the event key with EventKeyDto.unpack and returns true only when the result is
     * non-null and its type equals the key of ClickEventBizType.OFFICIAL_FISSION. A null result
     * gives false.
     */
    private boolean isOfficialActivity(String eventKey, String ticket) {
        log.info("parse scan event key={}, ticket={}", eventKey, ticket);
        EventKeyDto dto = EventKeyDto.unpack(eventKey);
        return dto != null && ClickEventBizType.OFFICIAL_FISSION.getKey().equals(dto.getType());
    }
}
