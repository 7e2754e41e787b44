/*
 * Declares one handler per official-account event type carried by the WeChat SDK entities:
 * subscription changes, QR scans, location reports, menu clicks and views, picture and scan-code
 * menu actions, and the end of mass or template send jobs. Each handler returns nothing, so its
 * results must come from side effects.
 */
package com.syrizo.scrm.callback.service;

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

public interface ReceiveEventService {

    void onSubscribe(SubscribeEvent event);

    void onUnsubscribe(UnsubscribeEvent event);

    void onScan(ScanEvent event);

    void onLocation(LocationEvent event);

    void onLocationSelect(LocationSelectEvent event);

    /**
     * The three picture-menu variants (photo or album, system camera, WeChat album) each get a
     * separate handler.
     */
    void onPicPhotoOrAlbum(PicPhotoOrAlbumEvent event);

    void onPicSysPhoto(PicSysPhotoEvent event);

    void onPicWeixin(PicWeiXinEvent event);

    /**
     * Scan-code menu events come in two kinds, a push variant and a wait-message variant, each
     * with its own handler.
     */
    void onScancodePush(ScanCodePushEvent event);

    void onScancodeWaitMsg(ScanCodeWaitMsgEvent event);

    void onClick(ClickEvent event);

    void onView(ViewEvent event);

    void onViewMiniProgram(ViewMiniProgramEvent event);

    void onMassSendJobFinished(MassSendJobFinishEvent event);

    void onTemplateSendJobFinished(TemplateSendJobFinishEvent event);
}
