/*
 * Request for an allocated QR code, naming app, user and material, plus channel and channel member
 * ids.
 */
package com.syrizo.scrm.applet.dto.req.marketingmaterial;

import com.google.common.base.Preconditions;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class GetAllocQrcodeReq {
    //绑定应用
    private String appId;

    //素材解锁用户
    private String openId;

    //营销素材id
    private String materialId;

    //渠道id
    private String spreadChannelId;

    //渠道组员id
    private String spreadChannelStaffId;

    /**
     * Checks in order, so the first blank field among appId, openId and materialId is reported;
     * the two channel ids are not checked and may be null.
     */
    public void validate(){
        Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(openId), "openId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(materialId), "materialId不能为空");
    }
}
