package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.resp.WeworkUserResp;

/**
 * 锁客：客户应分配给哪个成员
 */
public interface ScrmLockCustomerService {

    /**
     * 按企业锁客配置，查询外部联系人应分配的成员；未开启锁客或选不出成员时为 null
     */
    WeworkUserResp queryWeworkUserCodeByContactId(String contactId, String corpId);
}
