package com.syrizo.scrm.material.service;

import com.syrizo.scrm.applet.dto.resp.AppletBaseInfoResp;
import com.syrizo.scrm.common.service.dto.UrlParams;
import com.syrizo.scrm.material.dto.req.AppletMaterialSidebarReq;
import com.syrizo.scrm.material.dto.req.AppletUrlLinkReq;
import com.syrizo.scrm.material.dto.req.MaterialBaseReq;
import com.syrizo.scrm.material.dto.resp.AppletMaterialBaseResp;
import com.syrizo.scrm.material.dto.resp.SidebarSpreadCodeResp;
import com.syrizo.scrm.material.dto.resp.SpreadDataStatisticResp;

import java.util.List;

/**
 * 侧边栏小程序素材服务接口
 */
public interface AppletMaterialSidebarService {

    /**
     * 获取侧边栏小程序相关数据
     */
    AppletBaseInfoResp appletInfo();

    /**
     * 获取侧边栏小程序素材列表
     */
    List<AppletMaterialBaseResp> materialList(AppletMaterialSidebarReq req);

    /**
     * 获取小程序的跳转链接
     */
    String getAppletUrlLink(AppletUrlLinkReq req);

    /**
     * 获取小程序带客户userId二维码链接
     */
    List<SidebarSpreadCodeResp> qrcodeList(MaterialBaseReq req);

    /**
     * 侧边栏数据统计
     */
    List<SpreadDataStatisticResp> statistic(AppletMaterialSidebarReq req);

    /**
     * 获取小程序mediaId
     */
    String getMediaId(UrlParams urlParams);
}
