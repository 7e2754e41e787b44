/*
 * Converts between internal user ids and the WeWork-side identifiers (WeWork user id, user number,
 * decrypted user id and digit id) in both directions, using the user, WeWork user, corp and
 * agent-decrypt mappers. convertUserId picks one forward conversion by member type. Most forward
 * conversions first map user ids to WeWork user ids through queryUserAndWeworkUserMap, then look
 * up the target identifier keyed by that WeWork user id. Reverse conversions resolve WeWork user
 * ids first and then call queryUserIdByWeworkUserId. Several methods read the corp or biz id from
 * one user or row only, so every id in a call is expected to belong to the same corp.
 */
package com.syrizo.scrm.sop.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkUserIdMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.sop.service.UserConvertService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserConvertServiceImpl implements UserConvertService {

    private static final Logger log = LoggerFactory.getLogger(UserConvertServiceImpl.class);

    @Autowired
    private UserMapper userMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private AgentDecryptWeworkUserIdMapper agentDecryptWeworkUserIdMapper;
    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    /**
     * Only four member types are handled; any other value logs a warning and returns the empty map
     * made before the switch.
     */
    @Override
    public Map<Long, String> convertUserId(Set<Long> userIds, OperatorResultMemberType memberType) {
        if (memberType == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "成员类型参数不能为空");
        }
        Map<Long, String> result = Maps.newHashMap();
        switch (memberType) {
            case WEWORK_USER_ID:
                result = convertWeworkUserId(userIds);
                break;
            case WEWORK_USER_NUM:
                result = convertWeworkUserNum(userIds);
                break;
            case DECRY_WEWORK_USER_ID:
                result = convertDecryWeworkUserId(userIds);
                break;
            case WEWORK_DIGIT_ID:
                result = convertWeworkDigitId(userIds);
                break;
            default:
                log.warn("convert memberType: {}", memberType);
                break;
        }
        return result;
    }

    @Override
    public Map<Long, String> convertWeworkUserNum(Set<Long> userIds) {
        Map<Long, String> result = Maps.newHashMap();
        if (CollectionUtils.isEmpty(userIds)) {
            return result;
        }
        // The corp id comes from whichever id the set iterates first, so mixing users from
        // different corps would look up numbers in that one corp only.
        User user = userMapper.selectByPrimaryKey(Lists.newArrayList(userIds).get(0));
        String corpId = user.getCorpId();
        Map<Long, String> weworkUserIdMap = userMapper.queryUserAndWeworkUserMap(userIds);
        Map<String, String> weworkUserIdNumMap =  weworkUserMapper.queryUserNumIdMap(corpId,
                weworkUserIdMap.values());
        // Looping over the input rather than the query result makes every requested id a key, with
        // null when it has no WeWork user id or no number; for example {5, 7} where only 5 has
        // WeWork id "u1" with number "n1" gives {5: "n1", 7: null}.
        for (Long userId : userIds) {
            String weworkUserId = weworkUserIdMap.get(userId);
            String weworkUserNum = null;
            if (StringUtils.isNotBlank(weworkUserId)) {
                weworkUserNum = weworkUserIdNumMap.get(weworkUserId);
            }
            result.put(userId, weworkUserNum);
        }
        return result;
    }

    @Override
    public Map<String, Long> convertUserIdByWeworkUserNum(Set<String> weworkUserNums) {
        Map<String, Long> result = Maps.newHashMap();
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            return result;
        }
        // The biz id used for the user lookup comes from the WeWork user of the first number in
        // iteration order.
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(
                Lists.newArrayList(weworkUserNums).get(0));

        Map<String, String> weworkUserNumIdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(weworkUserNums);

        Map<String, Long> userIdMap = userMapper.queryUserIdByWeworkUserId(weworkUser.getBizId(), weworkUserNumIdMap.values());
        // Keys are only the numbers that selectWeworkUserNumAndIdByNums found; a number with a
        // WeWork id but no matching user maps to null.
        for (Map.Entry<String, String> entry : weworkUserNumIdMap.entrySet()) {
            result.put(entry.getKey(), userIdMap.get(entry.getValue()));
        }
        return result;
    }

    /**
     * Empty or null input short-circuits so the mapper is never called with an empty collection.
     */
    @Override
    public Map<Long, String> convertWeworkUserId(Set<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return Maps.newHashMap();
        }
        return userMapper.queryUserAndWeworkUserMap(userIds);
    }

    @Override
    public Map<String, Long> convertUserIdByWeworkUserId(Long bizId, Set<String> weworkUserIds) {
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            return Maps.newHashMap();
        }
        return userMapper.queryUserIdByWeworkUserId(bizId, weworkUserIds);
    }

    @Override
    public Map<Long, String> convertDecryWeworkUserId(Set<Long> userIds) {
        Map<Long, String> result = Maps.newHashMap();
        if (CollectionUtils.isEmpty(userIds)) {
            return result;
        }
        // The biz id, and with it the corp's isNewDkf flag, is taken from the first user in
        // iteration order only.
        User user = userMapper.selectByPrimaryKey(Lists.newArrayList(userIds).get(0));
        Long bizId = user.getBizId();
        WeworkCorp weworkCorp = weworkCorpMapper.getByBizId(bizId);
        Integer isNewDkf = weworkCorp.getIsNewDkf();
        Map<Long, String> weworkUserIdMap = userMapper.queryUserAndWeworkUserMap(userIds);
        // With isNewDkf equal to 0 the stored WeWork ids are returned as they are, so keys are
        // whatever the user query yields rather than every input id.
        if (isNewDkf == 0) {
            return weworkUserIdMap;
        }
        
        // The map is keyed by the stored WeWork user id, so each user's value is found through the
        // id from the first query.
        Map<String, String> decryUserIdMap = agentDecryptWeworkUserIdMapper.queryMapByEncryptUserIds(bizId,
                weworkUserIdMap.values());
        // Like the number conversion, every input id becomes a key and blank or unmatched ids map
        // to null.
        for (Long userId : userIds) {
            String weworkUserId = weworkUserIdMap.get(userId);
            String decryWeworkUserId = null;
            if (StringUtils.isNotBlank(weworkUserId)) {
                decryWeworkUserId = decryUserIdMap.get(weworkUserId);
            }
            result.put(userId, decryWeworkUserId);
        }
        return result;
    }

    @Override
    public Map<String, Long> convertUserIdByDecryWeworkUserId(Long bizId, Set<String> decryWeworkUserIds) {
        if (CollectionUtils.isEmpty(decryWeworkUserIds)) {
            return Maps.newHashMap();
        }

        WeworkCorp weworkCorp = weworkCorpMapper.getByBizId(bizId);
        Integer isNewDkf = weworkCorp.getIsNewDkf();
        // When isNewDkf is 0 the given ids are used directly as stored WeWork user ids.
        if (isNewDkf == 0) {
            return userMapper.queryUserIdByWeworkUserId(bizId, decryWeworkUserIds);
        }
        Map<String, String> decryUserIdMap = agentDecryptWeworkUserIdMapper.queryMapByDecryptUserIds(bizId,
                decryWeworkUserIds);
        // The map is encrypted id -> decrypted id; users are stored under the encrypted ids.
        Map<String, Long> userIdMap = userMapper.queryUserIdByWeworkUserId(bizId, decryUserIdMap.keySet());
        Map<String, Long> result = Maps.newHashMap();
        // Only decrypted ids found by the decrypt mapper appear in the result; one whose encrypted
        // id has no user maps to null.
        decryUserIdMap.forEach((encrypted, decrypted) -> result.put(decrypted, userIdMap.get(encrypted)));
        return result;
    }

    @Override
    public Map<Long, String> convertWeworkDigitId(Set<Long> userIds) {
        Map<Long, String> result = Maps.newHashMap();
        if (CollectionUtils.isEmpty(userIds)) {
            return result;
        }
        User user = userMapper.selectByPrimaryKey(Lists.newArrayList(userIds).get(0));
        String corpId = user.getCorpId();
        Map<Long, String> weworkUserIdMap = userMapper.queryUserAndWeworkUserMap(userIds);
        // The digit ids come from queryVipUserByWeworkUserId filtered by the first user's corp id.
        List<WeworkUser> weworkUsers = weworkUserMapper.queryVipUserByWeworkUserId(corpId, weworkUserIdMap.values());
        Map<String, String> digitUserIdMap = Maps.newHashMap();
        for (WeworkUser weworkUser : weworkUsers) {
            // If the query returns two rows with the same WeWork user id, the later row's digit id
            // wins.
            digitUserIdMap.put(weworkUser.getWeworkUserId(), weworkUser.getWeworkDigitId());
        }
        // Every input id gets a key, with null when either lookup step misses.
        for (Long userId : userIds) {
            String weworkUserId = weworkUserIdMap.get(userId);
            String digitUserId = null;
            if (StringUtils.isNotBlank(weworkUserId)) {
                digitUserId = digitUserIdMap.get(weworkUserId);
            }
            result.put(userId, digitUserId);
        }
        return result;
    }

    @Override
    public Map<String, Long> convertUserIdByWeworkDigitId(Set<String> weworkDigitIds) {
        Map<String, Long> result = Maps.newHashMap();
        if (CollectionUtils.isEmpty(weworkDigitIds)) {
            return result;
        }
        List<WeworkUser> weworkUsers = weworkUserMapper.queryByDigitIds(weworkDigitIds);
        if (CollectionUtils.isEmpty(weworkUsers)) {
            return result;
        }
        
        // The biz id of the first returned row is used for all rows, so the digit ids are expected
        // to share one biz.
        Long bizId = weworkUsers.get(0).getBizId();
        // Collecting into a set removes duplicate WeWork user ids before the user query.
        Set<String> weworkUserIds = weworkUsers.stream().map(it -> it.getWeworkUserId()).collect(Collectors.toSet());
        Map<String, Long> userIdMap = userMapper.queryUserIdByWeworkUserId(bizId, weworkUserIds);
        // Digit ids with no WeWork user row are left out of the result, while a row without a
        // matching user maps to null.
        for (WeworkUser weworkUser : weworkUsers) {
            result.put(weworkUser.getWeworkDigitId(), userIdMap.get(weworkUser.getWeworkUserId()));
        }
        return result;
    }
}
