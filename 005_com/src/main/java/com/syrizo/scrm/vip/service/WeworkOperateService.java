package com.syrizo.scrm.vip.service;

import java.util.List;
import java.util.Map;

/**
 * Online status lookup for WeCom accounts, scoped to one corporation by its Long id.
 */
public interface WeworkOperateService {

    /**
     * 查询企微是否在线
     * @param corpId 企业ID
     * @param weworkIds 企微ID列表
     */
    Map<String, Boolean> queryWeworkIsOnline(Long corpId, List<String> weworkIds);
}
