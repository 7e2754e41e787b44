/*
 * Checks the converter service's eight member-id conversions, in both directions, between user ids
 * and each of four other kinds: wework user id, wework user number, wework digit id and decrypted
 * wework user id. Each test starts from a user created by the shared SOP support and the wework
 * member stored for it. It passes a single id through convert() and expects a one-entry map from
 * the given id to the converted id. The digit-id and decrypted-id cases first insert the extra
 * rows those conversions are checked against.
 */
package com.syrizo.scrm.sop.operators.convert.member;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;
import com.syrizo.scrm.common.service.ConvertService;
import com.syrizo.scrm.dal.agent.entity.AgentDecryptWeworkUserId;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkUserIdMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.vip.entity.VipWeworkAuthorizeAccount;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAuthorizeAccountMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.sop.service.impl.SopOperatorTestSupport;
import java.util.Collections;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The eight member id converters, each through the converter service: the ids it is given to the ids of the other kind. */
@SpringBootTest(classes = Main.class)
class MemberConvertersTest extends SopOperatorTestSupport {
    @Autowired ConvertService convertService;
    @Autowired AgentDecryptWeworkUserIdMapper decryptMapper;
    @Autowired VipWeworkAuthorizeAccountMapper vipMapper;

    /**
     * Both fields are recreated before each test; member is the wework member that the support
     * holds for this user's id.
     */
    User user;
    WeworkUser member;

    @BeforeEach
    void member() {
        user = user("conv");
        member = members.get(user.getId());
    }

    /**
     * Wraps the single id in a one-element list for the current business; the tests compare the
     * answer with a map from that id to the expected id.
     */
    Object convert(Object id, OperatorResultMemberType from, OperatorResultMemberType to) {
        return convertService.execConvert(bizId, Collections.singletonList(id), from, to);
    }

    /** A corp on the new customized app keeps members under encrypted ids; the plain id is the decrypted one. */
    String decrypted() {
        // Marks the corp as using the new customized app and saves the change, then maps the
        // member's stored wework id, as the encrypted id, to a new plain id. Both decrypted-id
        // tests depend on both steps.
        corp.setIsNewDkf(1);
        weworkCorpMapper.updateByPrimaryKeySelective(corp);
        AgentDecryptWeworkUserId d = new AgentDecryptWeworkUserId();
        d.setBizId(bizId);
        d.setCorpId(corpId);
        d.setEncryptUserId(member.getWeworkUserId());
        // A unique plain id is generated on each call, so runs do not clash.
        d.setDecryptUserId("plain-" + uid());
        decryptMapper.insertSelective(d);
        return d.getDecryptUserId();
    }

    @Test
    void userIdToWeworkUserId() {
        assertEquals(ImmutableMap.of(user.getId(), member.getWeworkUserId()),
                convert(user.getId(), OperatorResultMemberType.USER_ID, OperatorResultMemberType.WEWORK_USER_ID));
    }

    @Test
    void weworkUserIdToUserId() {
        assertEquals(ImmutableMap.of(member.getWeworkUserId(), user.getId()),
                convert(member.getWeworkUserId(), OperatorResultMemberType.WEWORK_USER_ID, OperatorResultMemberType.USER_ID));
    }

    @Test
    void userIdToWeworkUserNum() {
        assertEquals(ImmutableMap.of(user.getId(), member.getNum()),
                convert(user.getId(), OperatorResultMemberType.USER_ID, OperatorResultMemberType.WEWORK_USER_NUM));
    }

    @Test
    void weworkUserNumToUserId() {
        assertEquals(ImmutableMap.of(member.getNum(), user.getId()),
                convert(member.getNum(), OperatorResultMemberType.WEWORK_USER_NUM, OperatorResultMemberType.USER_ID));
    }

    /** Digit ids are those of the VIP members (authorized accounts). */
    @Test
    void userIdToWeworkDigitId() {
        // The user-to-digit-id conversion is checked only after this authorized-account row exists
        // for the member's number.
        VipWeworkAuthorizeAccount vip = new VipWeworkAuthorizeAccount();
        vip.setBizId(bizId);
        vip.setWeworkUserNum(member.getNum());
        vipMapper.insertSelective(vip);
        assertEquals(ImmutableMap.of(user.getId(), member.getWeworkDigitId()),
                convert(String.valueOf(user.getId()), OperatorResultMemberType.USER_ID, OperatorResultMemberType.WEWORK_DIGIT_ID));
    }

    @Test
    void weworkDigitIdToUserId() {
        assertEquals(ImmutableMap.of(member.getWeworkDigitId(), user.getId()),
                convert(member.getWeworkDigitId(), OperatorResultMemberType.WEWORK_DIGIT_ID, OperatorResultMemberType.USER_ID));
    }

    @Test
    void userIdToDecryptedWeworkUserId() {
        // The plain id exists only after decrypted() has stored the mapping and flagged the corp.
        String plain = decrypted();
        assertEquals(ImmutableMap.of(user.getId(), plain),
                convert(user.getId(), OperatorResultMemberType.USER_ID, OperatorResultMemberType.DECRY_WEWORK_USER_ID));
    }

    @Test
    void decryptedWeworkUserIdToUserId() {
        String plain = decrypted();
        assertEquals(ImmutableMap.of(plain, user.getId()),
                convert(plain, OperatorResultMemberType.DECRY_WEWORK_USER_ID, OperatorResultMemberType.USER_ID));
    }
}
