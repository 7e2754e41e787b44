/*
 * Member contact-me QR codes. All the setters take a corp id; addQrcodeTask returns nothing to the
 * caller, while genQrcode hands back its result directly. The welcome, tag and remark setters each
 * attach one kind of configuration to a QR code.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.AddFriendRemarkConfigDto;
import com.syrizo.scrm.common.service.dto.AddQrcodeDto;
import com.syrizo.scrm.common.service.dto.AutoPassReq;
import com.syrizo.scrm.common.service.dto.TagConfigDto;
import com.syrizo.scrm.common.service.dto.WelcomeConfigDto;
import com.syrizo.scrm.common.service.dto.req.qrcode.GenQrcodeReq;
import com.syrizo.scrm.common.service.dto.resp.qrcode.GenQrcodeResp;

import java.util.List;

/**
 * 成员联系我二维码：批量生成任务、自动通过、欢迎语、标签、备注配置
 */
public interface QrCodeService {

    /**
     * Returns void, so the codes this task produces are not handed back here, unlike genQrcode
     * below.
     */
    void addQrcodeTask(AddQrcodeDto params);

    void updateQrcodeAutoPass(AutoPassReq params);

    /**
     * QR codes are addressed by corp id plus a list of config ids.
     */
    void delQrcode(String corpId, List<String> configIds);

    void setWelcomeConfig(String corpId, List<WelcomeConfigDto> configDtos);

    void setTagConfig(String corpId, List<TagConfigDto> configDtos);

    void setAddFriendRemarkConfig(String corpId, AddFriendRemarkConfigDto dto);

    /**
     * 同步生成二维码
     */
    GenQrcodeResp genQrcode(GenQrcodeReq req);
}
