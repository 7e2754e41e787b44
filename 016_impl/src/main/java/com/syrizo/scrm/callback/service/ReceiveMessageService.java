/*
 * Declares one handler per kind of ordinary user message an official account receives, matching
 * the WeChat SDK request types: text, image, voice, video, short video, location and link. Each
 * handler returns nothing.
 */
package com.syrizo.scrm.callback.service;

import cn.mirevo.scrm.weixin.sdk.entity.message.req.ImageReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.LinkReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.LocationReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.ShortVideoReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.TextReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.VideoReqMsg;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.VoiceReqMsg;

public interface ReceiveMessageService {

    void receiveText(TextReqMsg msg);

    void receiveImage(ImageReqMsg msg);

    void receiveVoice(VoiceReqMsg msg);

    void receiveVideo(VideoReqMsg msg);

    void receiveShortVideo(ShortVideoReqMsg msg);

    void receiveLocation(LocationReqMsg msg);

    void receiveLink(LinkReqMsg msg);
}
