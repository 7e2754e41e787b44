package com.syrizo.scrm.applet.service;

import com.syrizo.scrm.applet.dto.req.template.SetValidTemplateIdReq;

/**
 *   [草稿和模板id服务]
 */
public interface AppletDraftTemplateService {

    /** [获取当前小程序审核通过的模板id] */
    String getCurrentValidTemplateId();

    /** [设置当前小程序审核通过的模板id] */
    void setValidTemplateId(SetValidTemplateIdReq setValidTemplateIdReq);

    /** [设置当前小程序营销素材审核通过的模板id] */
    void setMarketingMaterialValidTemplateId(SetValidTemplateIdReq setValidTemplateIdReq);

    /** [获取当前小程序营销素材审核通过的模板id] */
    String getMarketingMaterialValidTemplateId();
}
