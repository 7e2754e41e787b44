/*
 * Spring service that maps USER_ID values to DECRY_WEWORK_USER_ID values. convert accepts IDs as
 * Long or numeric String and normalises them into a Set of Long. It returns whatever map
 * UserConvertService.convertDecryWeworkUserId produces, and bizId is not passed on.
 */
package com.syrizo.scrm.sop.operators.convert.member;

import com.google.common.collect.Maps;
import com.syrizo.scrm.common.enums.IOperatorResultType;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;
import com.syrizo.scrm.sop.service.UserConvertService;

import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserId2DecryWeworkUserIdConverter extends AbstractUserId2OtherConverter {

    private static final Logger log = LoggerFactory.getLogger(UserId2DecryWeworkUserIdConverter.class);

    @Autowired
    private UserConvertService userConvertService;

    @Override
    public IOperatorResultType toResultType() {
        return OperatorResultMemberType.DECRY_WEWORK_USER_ID;
    }

    @Override
    public Map convert(Long bizId, Collection<?> ids) {
        // Null or empty input returns a fresh mutable HashMap without touching the service.
        if (CollectionUtils.isEmpty(ids)) {
            return Maps.newHashMap();
        }

        if (!ids.stream().findFirst().isPresent()) {
            return Maps.newHashMap();
        }

        Object obj = ids.stream().findFirst().orElseThrow(() -> new NoSuchElementException("不存在该元素"));
        Set<Long> userIds;
        // The element type is chosen from the first element only, so all elements must share it. A
        // String after a leading Long fails the cast with ClassCastException.
        if (obj instanceof Long) {
            userIds = ids.stream().map(Long.class::cast).collect(Collectors.toSet());
        } else if (obj instanceof String) {
            // Example: ["12", "12", "7"] becomes the set {12, 7}, while a non-numeric string such
            // as "x" throws NumberFormatException.
            userIds = ids.stream().map(a -> Long.valueOf((String)a)).collect(Collectors.toSet());
        } else {
            throw new UnsupportedOperationException("不支持的集合元素类型");
        }

        return userConvertService.convertDecryWeworkUserId(userIds);
    }
}
