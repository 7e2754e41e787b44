package com.syrizo.scrm.material.dto.resp;

import lombok.Data;

/**
 * 侧边栏我的二维码
 */
@Data
public class SidebarSpreadCodeResp {

    /**
     *  渠道码渠道名称
     */
    private String channelName;

    /**
     * 引流码链接
     */
    private String qrcodeUrl;

}
