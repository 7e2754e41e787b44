package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.dto.IdDto;
import com.syrizo.scrm.common.service.dto.req.RegionReqDto;

/**
 * Links department nodes to region records within the caller's corp.
 */
public interface RegionService {
    /**
     * 设置区域
     * @param params {@link RegionReqDto}
     */
    void setRegion(RegionReqDto params);

    /**
     * 获取地域信息
     * @param params
     * 部门节点
     */
    RegionReqDto getRegion(IdDto params);

    /**
     * 删除地域信息
     * @param params
     * 部门id
     */
    void delRegion(IdDto params);
}
