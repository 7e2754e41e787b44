package com.syrizo.scrm.common.dto;

import lombok.Data;

/**
 * 微信开放平台回调消息，解密后按约定格式发送到kafka
 */
@Data
public class WeixinCallbackDto {
    /**
     * 分类所依据的节点：InfoType、Event 或 MsgType
     */
    private String type;
    /**
     * 该节点的值
     */
    private String msgType;
    /**
     * 解密后的xml
     */
    private String data;
}
