/*
 * Manages live QR codes keyed by corp, channel and group. Codes are saved when groups or plans
 * change, deleted at group, channel or plan scope, reset, and rebuilt per region. They are also
 * refreshed by a scheduled task or when a department changes. A plan's unsynced codes are pushed
 * to Kafka, and codes that failed to sync last time are pushed again.
 */
package com.syrizo.scrm.marketing.service;

import com.syrizo.scrm.common.service.dto.DepartmentModMsg;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.marketing.dto.ConfigQrcodeError;
import com.syrizo.scrm.marketing.dto.client.ClientParamsDto;
import com.syrizo.scrm.marketing.dto.client.MarketingGroupInfoDto;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MarketingQrcodeService {
    List<MarketingGroupInfoDto> queryPlanGroupInfo(Long channelId, Long planId);

    String getQrcode(ClientParamsDto clientParamsDto);

    /**
     * The first overload saves codes for a set of group ids under a channel; the second saves at
     * plan level and takes a draft flag.
     */
    void saveMarketingQrcode(Long marketingOperatorId, String operator, Long corpId, Long channelId, Set<Long> groupIds);

    void saveMarketingQrcode(Long operatorId, String operator, Long planId, Long channelId, boolean isDraft);

    void delMarketingQrcodeByGroup(Long corpId, Long channelId, Set<Long> groupIds);

    void delMarketingQrcodeByChannel(Long corpId, Long channelId, Set<Long> groupIds);

    /**
     * Unlike the group-scope and channel-scope deletes, the plan-scope delete takes no group ids.
     */
    void delMarketingQrcodeByPlan(Long corpId, Long channelId);

    /**
     * 选人后创建活码调用
     * @param qrcode
     */
    void configQrcode(MarketingQrcode qrcode);

    /**
     * Resolves a code from channel and group numbers, not from ids.
     */
    MarketingQrcode getMarketingQrcode(Long corpId, String channelNum, String groupNum);

    /**
     * 发送未同步的二维码到 kafka
     * 上次的未同步，会再次推
     * @param planId
     */
    void sendNotSyncQrCodeToKafka(Long planId);

    void resetMarketQrcodeByPlan(Long operatorId, String operator, Long corpId, Long channelId);

    /**
     * 获取活码配置错误
     * @param planId
     * @return
     */
    List<ConfigQrcodeError> getConfigQrcodeErrors(Long planId);

    Map<String, MarketingQrcode> getPlanOfQrcode(String corpId, Long channelId);

    /**
     * Builds one code for a single user, group and region under the given channel and plan.
     */
    MarketingQrcode buildRegionQrcode(Long channelId, String channelNum, Long corpId, Long planId, Long userId,
                                     Long groupId, Long regionId);

    /**
     * 部门变更 设置重试更新活码
     * @param deptModifyDto
     */
    void updateQrcodeByDeptMod(DepartmentModMsg deptModifyDto);

    /**
     * 生成、修改活码的定时任务拉取失败的一次刷新
     * * ERROR(0, "用户已达包月客户上限"),
     * * UPLOAD_FAIL(-2, "图片上传失败"),
     * * INIT(-1, "初始化二维码"),
     * * GEN_QRCODE(-10, "生成二维码失败，正重试"),
     * * REFRESH_QRCODE(-6, "刷新二维码失败，正重试"),
     */
    void refreshQrcodeTask();

    /**
     * Refreshes a single MarketingQrcode passed in directly, unlike the scheduled task, which
     * pulls failed codes itself.
     */
    void refreshQrcodeAutoPass(MarketingQrcode qrcode);
}
