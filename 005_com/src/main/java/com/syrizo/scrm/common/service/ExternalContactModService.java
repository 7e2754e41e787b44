package com.syrizo.scrm.common.service;

import java.io.IOException;

/**
 * Replays a single external contact change as if the change callback had arrived.
 */
public interface ExternalContactModService {
    /**
     * 模拟外部联系人修改事件
     * @param corpId 企业id
     * @param externalUserId 外部联系人id
     * @param updateUserId 待更新外部联系人id
     * @throws IOException 解析回调xml异常
     */
    void syncSignalExternalContact(String corpId, String externalUserId, String updateUserId) throws IOException;
}
