package com.syrizo.scrm.wework.tab.service;

import com.syrizo.scrm.wework.tab.dto.SecretParamReq;
import com.syrizo.scrm.wework.tab.dto.TabUrlParamsConfigDto;
import com.syrizo.scrm.wework.tab.dto.WeworkTabReq;
import com.syrizo.scrm.wework.tab.dto.WeworkTabSettingResp;

import java.util.List;

/**
 * <p>
 * 自定义tab设置 服务类
 * </p>
 *
 */
public interface WeworkTabSettingService {

    /**
     * 新增或修改tab
     * @param req 修改或新增信息
     */
    void addOrMod(WeworkTabReq req);

    /**
     * 查询tab设置列表
     *
     * @param req 查询信息
     * @return 列表数据
     */
    List<WeworkTabSettingResp> tabSettingList(WeworkTabReq req);

    /**
     * 删除系统tab
     * @param bizId
     * @param corpId
     * @param tabName
     */
    void delSystemTabs(Long bizId, String corpId, List<String> tabName);

    /**
     * 新增系统tab
     * @param bizId
     * @param corpId
     * @param tabName
     */
    void addSystemTab(Long bizId, String corpId, String tabName);

    /**
     * 获取加密参数
     * @param params
     * @return
     */
    String getSecretParams(SecretParamReq params);

    /**
     * 设置tab加密参数
     * @param params
     */
    void setTabUrlParamsConfig(TabUrlParamsConfigDto params);

    /**
     * 获取tab加密参数
     * @return
     */
    TabUrlParamsConfigDto getTabUrlParamsConfig();

}
