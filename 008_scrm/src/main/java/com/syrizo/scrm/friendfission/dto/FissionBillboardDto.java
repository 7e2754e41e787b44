/*
 * Poster layout with background image, avatar, nickname and QR-code settings, and a check of all
 * of them.
 */
package com.syrizo.scrm.friendfission.dto;

import com.google.common.base.Preconditions;

import lombok.Data;

import org.springframework.util.StringUtils;

@Data
public class FissionBillboardDto {
    private String bgUrl;   // 海报背景图地址

    private BillboardAvatarDto avatar;  // 用户头像

    private BillboardNameDto name;  // 用户昵称

    private BillboardQrcodeDto qrcode;  // 二维码

    public void checkParams() {
        // The null checks run first, so the nested checks below never see a null; a failure throws
        // IllegalArgumentException with the given message.
        Preconditions.checkArgument(!StringUtils.isEmpty(bgUrl), "海报背景图不能为空");
        Preconditions.checkArgument(avatar != null, "海报头像配置参数不能为可空");
        Preconditions.checkArgument(name != null, "海报用户昵称配置参数不能为可空");
        Preconditions.checkArgument(qrcode != null, "海报二维码配置参数不能为可空");

        // These run in order, and the first failure stops the rest.
        avatar.checkParams();
        name.checkParams();
        qrcode.checkParams();
    }
}
