package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.req.customeracquisition.CreateShareRecordReq;
import com.syrizo.scrm.common.service.dto.req.customeracquisition.SetSharePlanReq;
import com.syrizo.scrm.common.service.dto.req.customeracquisition.UpdateSharePlanReq;
import com.syrizo.scrm.common.service.dto.resp.customeracquisition.CreateShareRecordResp;

import java.util.List;

/**
 * 获客链接：分享记录与分享计划（短信、广告等业务分发获客链接时调用）
 */
public interface ScrmCustomerAcquisitionService {

    /**
     * 创建分享记录，返回分享短链
     */
    CreateShareRecordResp createShareRecord(CreateShareRecordReq req);

    /**
     * 更新分享计划的加好友配置
     */
    void updateSharePlan(UpdateSharePlanReq req);

    /**
     * 保存分享计划
     */
    void setSharePlan(List<SetSharePlanReq> reqList);
}
