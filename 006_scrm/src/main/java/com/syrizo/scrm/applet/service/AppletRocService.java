package com.syrizo.scrm.applet.service;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.applet.dto.req.roc.RocAuditAndReleaseReq;
import com.syrizo.scrm.applet.dto.req.template.AddDraftToTemplateReq;
import com.syrizo.scrm.applet.dto.req.template.TemplateIdReq;
import com.syrizo.scrm.applet.dto.resp.roc.ShopListResp;
import com.syrizo.scrm.applet.dto.resp.template.TemplateDraftListResp;
import com.syrizo.scrm.applet.dto.resp.template.TemplateListResp;

import java.util.List;

/**
 * @description 追本溯源业务处理
 */
public interface AppletRocService {

    /**
     * @description 模板草稿列表
     */
    List<TemplateDraftListResp> getTemplateDraftList();


    /**
     * @description 草稿添加至模板列表，即将草稿设置为模板
     */
    void addDraftToTemplate(AddDraftToTemplateReq req);


    /**
     * @description 删除模板
     */
    void delTemplate(TemplateIdReq req);

    /**
     * @description 模板列表
     */
    List<TemplateListResp> getTemplateList();

    /**
     * @description 获取承运商小程序列表
     */
    List<ShopListResp> shopList(PageDto req);


    /**
     * @description 小程序审核和发布
     */
    String auditAndRelease(RocAuditAndReleaseReq req);
}
