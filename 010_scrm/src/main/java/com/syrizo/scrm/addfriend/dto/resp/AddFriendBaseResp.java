/*
 * Response that pairs the QR code URL with the business id it belongs to.
 */
package com.syrizo.scrm.addfriend.dto.resp;

import lombok.Data;

/**
 * 成员的专属加好友二维码
 */
@Data
public class AddFriendBaseResp {

    private String qrcodeUrl;

    private Long bizId;
}
