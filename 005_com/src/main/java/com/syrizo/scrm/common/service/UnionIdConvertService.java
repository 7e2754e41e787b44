/*
 * Declares how a unionId or openId, within a business, is tied to an external user id.
 */
package com.syrizo.scrm.common.service;

public interface UnionIdConvertService {

    void unionIdToContactId(Long bizId,String unionId,String appId,String externalUserId);

    void assignPendingId(Long bizId, String openId, String externalUserId);
}
