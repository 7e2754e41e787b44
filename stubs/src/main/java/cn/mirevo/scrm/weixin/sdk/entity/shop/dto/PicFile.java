/* Stand-in for the WeChat mini-shop SDK (outside code): an uploaded image. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import lombok.Data;

@Data
public class PicFile {
    private String mediaId;
    private String payMediaId;
    private String tempImgUrl;
}
