package com.syrizo.scrm.system.service;

import com.syrizo.scrm.system.dto.request.CustomerStageModReqDto;
import com.syrizo.scrm.system.dto.response.CustomerStageRespDto;

import java.util.List;

/**
 * 客户阶段设置
 */
public interface CustomerStageService {

    /** 当前企业的阶段及结束原因 */
    List<CustomerStageRespDto> list();

    /** 以传入的阶段列表为准: 新增没有 id 的, 更新已有的, 删除未传入的 */
    void addOrMod(List<CustomerStageModReqDto> list);
}
