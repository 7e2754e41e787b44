/*
 * QR code of the member assigned to a material page, with the member's name, the business name and
 * a mobile.
 */
package com.syrizo.scrm.applet.dto.resp.marketingmaterial;

import lombok.Data;

/**
 * 资料页分配的企微成员二维码
 */
@Data
public class GetAllocQrcodeResp {
    /**
     * 二维码链接
     */
    private String url;
    /**
     * 企微成员姓名
     */
    private String name;
    /**
     * 企业名称
     */
    private String businessName;
    private String mobile;
}
