package com.syrizo.scrm.wework.contact.service;

import cn.mirevo.wework.sdk.entity.external.contact.ExternalContactResp;

import com.syrizo.scrm.common.dto.WeworkTagParam;

import java.util.Collection;
import java.util.List;

/**
 * Moves contact tag changes out to CRM and to Kafka, and handles tag callbacks.
 */
public interface ContactTagSyncService {

    /**
     * 同步给CRM客户标签关联关系
     * @param corpId
     * @param weworkUserId
     * @param contactTagIds
     * @param contactId
     */
    void syncTag2Crm(Long corpId, String weworkUserId, Collection<String> contactTagIds, String contactId);

    /**
     * 客户标签发送到kafka
     * @param corpId
     * @param contactId
     * @param tags
     */
    void contactTagToKafka(Long corpId, String contactId, Collection<String> tags);

    /**
     * 处理回调标签信息
     * @param corpId
     * @param wxUserId
     * @param addTags
     * @param delTags
     * @param contactId
     * @param contactResp
     */
    void handleExternalCallBackTags(Long corpId, String wxUserId, List<String> addTags, List<String> delTags, String contactId, ExternalContactResp contactResp);

    /**
     * Consumer-side entry that takes one WeworkTagParam rather than separate arguments.
     */
    void consumerExternalCallBackTags(WeworkTagParam weworkTagParam);
}
