package com.syrizo.scrm.shop.service;

import com.syrizo.scrm.shop.dto.register.StepRespDto;
import com.syrizo.scrm.shop.dto.register.SubmitInfoDto;
import com.syrizo.scrm.shop.dto.register.SubmitTypeDto;

/**
 * 企微小商店注册服务
 */
public interface ShopRegisterService {

    /**
     * 提交入驻资料
     */
    void submitInfo(SubmitInfoDto submitInfoDto);

    /**
     * 查询入驻进度
     */
    StepRespDto step();

    /**
     * 检查审核状态
     */
    void checkAuditStatus();

    /**
     * 获取最后一次提交的信息
     */
    SubmitInfoDto getSubmitInfo();

    /**
     * 提交企业类型
     */
    void submitType(SubmitTypeDto submitTypeDto);

    /**
     * 清除最后一次提交的信息
     */
    void clearLastSubmitType();

}
