/*
 * Spring service converting DECRY_WEWORK_USER_ID values into USER_ID values. It supplies only the
 * source type. convert hands bizId and the deduplicated ID set to
 * UserConvertService.convertUserIdByDecryWeworkUserId and returns that service's map.
 */
package com.syrizo.scrm.sop.operators.convert.member;

import com.syrizo.scrm.common.enums.IOperatorResultType;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;
import com.syrizo.scrm.sop.service.UserConvertService;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DecryWeworkUserId2UserIdConverter extends AbstractOther2UserIdConverter {

    private static final Logger log = LoggerFactory.getLogger(DecryWeworkUserId2UserIdConverter.class);

    @Autowired
    private UserConvertService userConvertService;

    @Override
    public IOperatorResultType fromResultType() {
        return OperatorResultMemberType.DECRY_WEWORK_USER_ID;
    }

    @Override
    public Map convert(Long bizId, Collection<?> ids) {
        // ids must be non-null and hold only Strings, or the cast throws ClassCastException. There
        // is no empty check, so an empty input sends an empty set to the service.
        Set<String> userIds = ids.stream().map(String.class::cast).collect(Collectors.toSet());
        return userConvertService.convertUserIdByDecryWeworkUserId(bizId, userIds);
    }

}
