/*
 * Declares applet settings and material operations. These cover the config switch and config read,
 * category and area lists with their modify and delete methods, and category add and first-level
 * sort. They also cover material config, listing, search, detail and scan history, plus reports
 * for phone authorization, applet opening and material scans. Every settings write returns void.
 * The report methods return a user or report response, so callers get the recorded user back.
 * openAppletReport records the user and friend information on the first entry.
 */
package com.syrizo.scrm.applet.service;

import com.syrizo.scrm.applet.dto.req.AuthPhoneReportReq;
import com.syrizo.scrm.applet.dto.req.MaterialDetailReq;
import com.syrizo.scrm.applet.dto.req.MaterialListReq;
import com.syrizo.scrm.applet.dto.req.MaterialListSearchReq;
import com.syrizo.scrm.applet.dto.req.MaterialQueryBaseReq;
import com.syrizo.scrm.applet.dto.req.MaterialScanHistoryReq;
import com.syrizo.scrm.applet.dto.req.MaterialScanReportReq;
import com.syrizo.scrm.applet.dto.req.OpenAppletReportReq;
import com.syrizo.scrm.applet.dto.req.QueryBaseReq;
import com.syrizo.scrm.applet.dto.req.QueryConfigReq;
import com.syrizo.scrm.applet.dto.req.SettingConfigReq;
import com.syrizo.scrm.applet.dto.req.setting.AddCategoryReq;
import com.syrizo.scrm.applet.dto.req.setting.DelAreaReq;
import com.syrizo.scrm.applet.dto.req.setting.DelCategoryReq;
import com.syrizo.scrm.applet.dto.req.setting.ModAreaReq;
import com.syrizo.scrm.applet.dto.req.setting.ModCategoryReq;
import com.syrizo.scrm.applet.dto.req.setting.ModFirstCategorySortReq;
import com.syrizo.scrm.applet.dto.resp.AppletUserResp;
import com.syrizo.scrm.applet.dto.resp.AreaResp;
import com.syrizo.scrm.applet.dto.resp.CategoryResp;
import com.syrizo.scrm.applet.dto.resp.ConfigResp;
import com.syrizo.scrm.applet.dto.resp.MaterialConfigResp;
import com.syrizo.scrm.applet.dto.resp.MaterialScanHistoryResp;
import com.syrizo.scrm.applet.dto.resp.auth.AuthPhoneReportResp;

import java.util.List;

/**
 * getCategoryList and getAreaList accept the same QueryBaseReq filter, while material reads use
 * MaterialQueryBaseReq or their own list, search, detail and history requests. Reordering
 * first-level categories is a separate call from modCategory, so changing the sort order goes
 * through modFirstCategorySortReq and not through a plain category edit.
 */
public interface AppletSettingService {

    /**
     *  小程序配置开关
     */
    void setAppletConfig(SettingConfigReq req);

    /**
     *  获取配置信息
     */
    ConfigResp getAppletConfig(QueryConfigReq req);

    /**
     *  获取分类列表
     */
    List<CategoryResp> getCategoryList(QueryBaseReq req);

    /**
     *  获取地区列表
     */
    List<AreaResp> getAreaList(QueryBaseReq req);

    /**
     *  获取素材配置
     */
    MaterialConfigResp getMaterialConfig(MaterialQueryBaseReq req);

    /**
     *  发布形象大片列表
     */
    List<MaterialConfigResp> queryMaterialList(MaterialListReq req);

    /**
     *  搜索发布形象大片列表
     */
    List<MaterialConfigResp> searchMaterialList(MaterialListSearchReq req);

    /**
     *  查询发布形象大片详情
     */
    MaterialConfigResp queryMaterialDetail(MaterialDetailReq req);

    /**
     *  手机号授权上报
     */
    AuthPhoneReportResp authPhoneReport(AuthPhoneReportReq req);

    /**
     *  获取用户扫码形象大片历史
     */
    List<MaterialScanHistoryResp> getMaterialScanHistoryList(MaterialScanHistoryReq req);

    /**
     *  记录形象大片扫码日志
     */
    AppletUserResp materialScanReport(MaterialScanReportReq req);
    /** [ 用户启动小程序时，小程序记录用户/好友信息（第一次进入算上报） ] */
    AppletUserResp openAppletReport(OpenAppletReportReq req);

    /**
     * 删除适用地区
     */
    void delArea(DelAreaReq req);

    /**
     * 修改适用地区
     */
    void modArea(ModAreaReq req);

    /**
     * 添加分类
     */
    void addCategory(AddCategoryReq req);

    /**
     * 删除分类
     */
    void delCategory(DelCategoryReq req);

    /**
     * 修改分类
     */
    void modCategory(ModCategoryReq req);

    /**
     * 修改一级分类排序
     */
    void modFirstCategorySortReq(ModFirstCategorySortReq req);
}
