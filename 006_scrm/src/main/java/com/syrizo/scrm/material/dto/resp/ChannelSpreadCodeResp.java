/*
 * Channel spread code for a material: its ids, the channel name and the QR code URL.
 */
package com.syrizo.scrm.material.dto.resp;

import lombok.Data;

/**
 * 渠道推广码
 */
@Data
public class ChannelSpreadCodeResp {
    private String id;
    private String materialId;
    private String channelId;
    private String channelName;
    private String qrcodeUrl;
}
