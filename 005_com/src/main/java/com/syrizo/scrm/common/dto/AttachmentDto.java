package com.syrizo.scrm.common.dto;

import lombok.Data;

/**
 * 欢迎语/消息附件：msgType 为 image、link、video、miniprogram、file 或 planRoom（计划群）
 */
@Data
public class AttachmentDto {

    /**
     * msgType decides which of the fields below carry data, as their own comments list.
     */
    private String msgType;

    /** 图片、视频、文件、链接的地址 */
    private String url;

    /** 链接、小程序、文件的标题 */
    private String title;

    private String desc;

    /** 链接、小程序的封面 */
    private String picUrl;

    /** 小程序 appid */
    private String appId;

    /** 小程序页面 */
    private String page;

    /** 图片上传企微后的 media_id */
    private String imageMediaId;

    /** 计划群：活码渠道编号 */
    private String planChannelId;
}
