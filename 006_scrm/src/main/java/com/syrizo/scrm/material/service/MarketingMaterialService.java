/*
 * Declares the marketing material operations and keeps no state or call order of its own. list,
 * add, detail, mod, modStatus and getAllocQrcode each take a request DTO. The remaining methods
 * take plain identifiers such as materialId, corpId, unionId or externalUserId.
 */
package com.syrizo.scrm.material.service;

import com.syrizo.scrm.applet.dto.req.marketingmaterial.GetAllocQrcodeReq;
import com.syrizo.scrm.applet.dto.resp.marketingmaterial.GetAllocQrcodeResp;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannel;
import com.syrizo.scrm.enums.IntoGroupStatusEnum;
import com.syrizo.scrm.material.dto.req.AppletMaterialAddReq;
import com.syrizo.scrm.material.dto.req.AppletMaterialDetailReq;
import com.syrizo.scrm.material.dto.req.AppletMaterialListReq;
import com.syrizo.scrm.material.dto.req.AppletMaterialModReq;
import com.syrizo.scrm.material.dto.req.AppletMaterialModStatusReq;
import com.syrizo.scrm.material.dto.resp.AppletMaterialDetailResp;
import com.syrizo.scrm.material.dto.resp.AppletMaterialListResp;

import java.util.List;

/**
 * 营销素材
 *
 */

public interface MarketingMaterialService {

    List<AppletMaterialListResp> list(AppletMaterialListReq req);
    void add(AppletMaterialAddReq req);
    AppletMaterialDetailResp detail(AppletMaterialDetailReq req);
    void mod(AppletMaterialModReq req);
    void modStatus(AppletMaterialModStatusReq req);
    GetAllocQrcodeResp getAllocQrcode(GetAllocQrcodeReq req);
    /**
     * Identifies the contact by externalUserId and sets both an IntoGroupStatusEnum value and a
     * tag string.
     */
    void updateIntoGroupStatus(Long materialId, String corpId, String externalUserId, IntoGroupStatusEnum intoGroupStatus, String intoGroupTag);
    /**
     * Unlike the method above, this takes a unionId and has no status or tag argument.
     */
    void updateIntoGroupStatusByContactId(Long materialId, String corpId, String unionId);
    void addLeadsToCrm(Long materialId, String mobile, String userName, String staffId, String channel, String intro, AppletSpreadChannel spreadChannel, String externalUserId);
    /**
     * Returns the same AppletSpreadChannel type that addLeadsToCrm accepts as its spreadChannel
     * argument.
     */
    AppletSpreadChannel getAppletSpreadChannel(String corpId, String channelCode, Long materialId);
    void bindMobileAndContactId(Long materialId, String corpId, String mobile, String unionId);
    void addTagWhenGetMaterialDetailByUserAuthorised(Long materialId, String unionId, String corpId);
}
