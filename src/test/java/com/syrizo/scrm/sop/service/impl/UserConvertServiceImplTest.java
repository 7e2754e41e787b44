package com.syrizo.scrm.sop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableMap;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.sop.service.UserConvertService;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** UserConvertServiceImpl: user ids to and from their members' ids (each conversion by itself: MemberConvertersTest). */
@SpringBootTest(classes = Main.class)
class UserConvertServiceImplTest extends SopOperatorTestSupport {
    /**
     * Each conversion on its own is tested in MemberConvertersTest; this test covers the service's
     * mapping of whole id sets.
     */
    @Autowired UserConvertService service;

    /** By member type; a user without a member keeps its key with no value; types without ids give none. */
    @Test
    void convertUserIdByMemberType() {
        User a = user("a");
        User noMember = user("gone");
        // Clearing the WeChat Work user id leaves this user without a member, so its key must
        // still come back, mapped to null.
        noMember.setWeworkUserId(null);
        userMapper.updateByPrimaryKey(noMember);
        // This is a HashMap because the expected value holds a null, which ImmutableMap refuses.
        Map<Long, String> expected = new HashMap<>();
        expected.put(a.getId(), a.getWeworkUserNum());
        expected.put(noMember.getId(), null);

        assertEquals(expected, service.convertUserId(new HashSet<>(Arrays.asList(a.getId(), noMember.getId())),
                OperatorResultMemberType.WEWORK_USER_NUM));
        // USER_ID yields an empty map, not the ids passed in.
        assertEquals(Collections.emptyMap(), service.convertUserId(Collections.singleton(a.getId()), OperatorResultMemberType.USER_ID));
        // A null member type is refused with BusinessException rather than answered with an empty
        // map.
        assertThrows(BusinessException.class, () -> service.convertUserId(Collections.singleton(a.getId()), null));
    }

    /** A corp not on the new customized app keeps members under their plain ids: the decrypted ids are the stored ones. */
    @Test
    void plainIdsWhenTheCorpIsNotOnTheNewApp() {
        User a = user("a");
        // Both directions are checked: user to decrypted id, then decrypted id back to the same
        // user.
        assertEquals(ImmutableMap.of(a.getId(), a.getWeworkUserId()), service.convertDecryWeworkUserId(Collections.singleton(a.getId())));
        assertEquals(ImmutableMap.of(a.getWeworkUserId(), a.getId()),
                service.convertUserIdByDecryWeworkUserId(bizId, Collections.singleton(a.getWeworkUserId())));
    }
}
