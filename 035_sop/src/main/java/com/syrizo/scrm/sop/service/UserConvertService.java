/*
 * Lookups between internal user ids and several wework member identifiers. Each identifier kind
 * has a forward map keyed by userId and, except for the memberType-driven convertUserId, a reverse
 * map keyed by that identifier. The reverse lookups for weworkUserId and the decrypted id also
 * take a bizId; the others take no bizId.
 */
package com.syrizo.scrm.sop.service;

import com.syrizo.scrm.common.enums.OperatorResultMemberType;

import java.util.Map;
import java.util.Set;

/**
 * 成员(userId)与企微成员各种id之间的转换
 */
public interface UserConvertService {

    /**
     * The member type selects which identifier kind the user ids are mapped to.
     */
    Map<Long, String> convertUserId(Set<Long> userIds, OperatorResultMemberType memberType);

    Map<Long, String> convertWeworkUserNum(Set<Long> userIds);

    Map<String, Long> convertUserIdByWeworkUserNum(Set<String> weworkUserNums);

    Map<Long, String> convertWeworkUserId(Set<Long> userIds);

    Map<String, Long> convertUserIdByWeworkUserId(Long bizId, Set<String> weworkUserIds);

    Map<Long, String> convertDecryWeworkUserId(Set<Long> userIds);

    Map<String, Long> convertUserIdByDecryWeworkUserId(Long bizId, Set<String> decryWeworkUserIds);

    Map<Long, String> convertWeworkDigitId(Set<Long> userIds);

    Map<String, Long> convertUserIdByWeworkDigitId(Set<String> weworkDigitIds);
}
