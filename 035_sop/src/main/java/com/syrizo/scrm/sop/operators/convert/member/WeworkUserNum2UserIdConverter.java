/*
 * Spring service converting WEWORK_USER_NUM values into USER_ID values. It reports WEWORK_USER_NUM
 * as its source type and leaves USER_ID to its base class. It delegates to
 * UserConvertService.convertUserIdByWeworkUserNum without bizId.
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
public class WeworkUserNum2UserIdConverter extends AbstractOther2UserIdConverter {

    private static final Logger log = LoggerFactory.getLogger(WeworkUserNum2UserIdConverter.class);

    @Autowired
    private UserConvertService userConvertService;

    @Override
    public IOperatorResultType fromResultType() {
        return OperatorResultMemberType.WEWORK_USER_NUM;
    }

    @Override
    public Map convert(Long bizId, Collection<?> ids) {
        // Each ID is cast to String, so Long inputs fail with ClassCastException. The set drops
        // repeats, and empty input is passed on rather than short-circuited.
        Set<String> userIds = ids.stream().map(String.class::cast).collect(Collectors.toSet());
        return userConvertService.convertUserIdByWeworkUserNum(userIds);
    }
}
