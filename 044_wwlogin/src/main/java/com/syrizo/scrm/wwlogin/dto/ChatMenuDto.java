/*
 * Holds the name and path of one chat toolbar page.
 */
package com.syrizo.scrm.wwlogin.dto;

import lombok.Data;

/**
 * 配置的聊天工具栏页面：名称及管理后台内的路径
 */
@Data
public class ChatMenuDto {

    private String name;

    private String url;
}
