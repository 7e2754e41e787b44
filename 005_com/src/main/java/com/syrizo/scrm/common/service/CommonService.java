package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.UrlInfoDto;
import com.syrizo.scrm.common.service.dto.UrlParams;

/**
 * Common URL lookups, plus a check on whether SMS delivery addresses are available.
 */
public interface CommonService {
    /**
     * 获取地址列表
     */
    UrlInfoDto getUrlInfo(UrlParams params);
    
    /**
     * 查询短信下发地址是否可用
     * @param bizId 商户id
     * @return 是否可用
     */
    boolean queryAvailable(String bizId);
}
