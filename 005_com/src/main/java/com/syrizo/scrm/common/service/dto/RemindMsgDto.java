/*
 * Serializable article fields; with no serialVersionUID declared, Java computes one from the class
 * shape, so changing fields changes it.
 */
package com.syrizo.scrm.common.service.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 图文提醒消息的一篇文章
 */
@Data
public class RemindMsgDto implements Serializable {

    private String title;

    private String description;

    /** 点击后跳转的链接 */
    private String url;

    /** 图片链接 */
    private String picUrl;
}
