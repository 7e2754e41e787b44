/*
 * Plain Lombok data holder for app, user, material and channel ids; no validation.
 */
package com.syrizo.scrm.applet.dto.req;

import lombok.Data;

@Data
public class StaffQrcodeReq {
    //绑定应用
    private String appId;

    //素材解锁用户
    private String openId;

    //营销素材id
    private String materialId;

    //渠道id
    private String spreadId;
}
