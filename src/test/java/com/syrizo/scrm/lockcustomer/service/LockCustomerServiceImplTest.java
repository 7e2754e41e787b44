/*
 * Drives LockCustomerService against a real Spring context as the logged-in member "me". A save
 * with lockCustomerSetting is read back through lockCustomerDetail with department and member
 * names, and the test checks how a second save merges the scope rows. Invalid settings throw and
 * store nothing. queryWeworkUserCode is asked with a customer page request and answers with the
 * scoped member who added that customer.
 */
package com.syrizo.scrm.lockcustomer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.dal.system.entity.LockCustomerScope;
import com.syrizo.scrm.dal.system.mapper.LockCustomerScopeMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.lockcustomer.dto.LockCustomerReqDto;
import com.syrizo.scrm.lockcustomer.dto.LockCustomerRespDto;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** LockCustomerServiceImpl keeps the corp's lock-customer setting and its scope, and tells a page which member holds its visitor. */
@SpringBootTest(classes = Main.class)
class LockCustomerServiceImplTest extends MemberTestSupport {
    @Autowired LockCustomerService lockCustomerService;
    @Autowired LockCustomerScopeMapper scopeMapper;

    /**
     * Builds a request with addRule fixed at 1 and both order fields at 0; userNums are member
     * numbers, even though the setter is named for user ids.
     */
    static LockCustomerReqDto setting(int state, List<Integer> depIds, List<String> userNums) {
        LockCustomerReqDto r = new LockCustomerReqDto();
        r.setState(state);
        r.setAddRule(1);
        r.setOrderRule(0);
        r.setOrderState(0);
        r.setWeworkDepIds(depIds);
        r.setWeworkUserIds(userNums);
        return r;
    }

    /**
     * The probe sets only the business id, so the result holds every scope row of the business,
     * soft-deleted ones included.
     */
    List<LockCustomerScope> scopes() {
        LockCustomerScope probe = new LockCustomerScope();
        probe.setBizId(biz.getId());
        return scopeMapper.select(probe);
    }

    @Test
    void theSettingAndItsScopeAreKeptAndReadBackWithNames() {
        // Departments 11 and 12 are created without members; only their ids and names are needed
        // here.
        department(11, 0, "Sales");
        department(12, 0, "Service");
        lockCustomerService.lockCustomerSetting(setting(1, Collections.singletonList(11), Collections.singletonList(me.getNum())));
        LockCustomerRespDto d = lockCustomerService.lockCustomerDetail();
        // The four values come back in the order state, addRule, orderRule, orderState: 1, 1, 0, 0
        // as set by setting(1, ...).
        assertEquals(Arrays.asList(1, 1, 0, 0), Arrays.asList(d.getState(), d.getAddRule(), d.getOrderRule(), d.getOrderState()));
        // Department ids are sent as Integer but come back as Long ids.
        assertEquals(Collections.singletonList(11L), d.getWeworkDepDtos().stream().map(IdAndNameDto::getId).collect(Collectors.toList()));
        assertEquals("Sales", d.getWeworkDepDtos().get(0).getName());
        assertEquals(Collections.singletonList(new StrIdAndNameDto(me.getNum(), "me")), d.getWeworkUserDtos());

        // A second save keeps what stays, drops what went and adds what came.
        LockCustomerReqDto second = setting(0, Arrays.asList(11, 12), Collections.singletonList(other.getNum()));
        second.setAddRule(0);
        lockCustomerService.lockCustomerSetting(second);
        d = lockCustomerService.lockCustomerDetail();
        assertEquals(0, d.getState().intValue());
        assertEquals(0, d.getAddRule().intValue());
        assertEquals(Arrays.asList("Sales", "Service"), d.getWeworkDepDtos().stream().map(IdAndNameDto::getName).collect(Collectors.toList()));
        assertEquals(Collections.singletonList(new StrIdAndNameDto(other.getNum(), "other")), d.getWeworkUserDtos());
        // Four rows: Sales kept as one row and not duplicated, me soft-deleted, Service and other
        // added.
        assertEquals(4, scopes().size());
        // Of the four rows, the only soft-deleted one is me's, which was dropped in the second
        // save.
        assertEquals(Collections.singletonList(me.getNum()), scopes().stream().filter(s -> s.getIsDeleted() == 1)
                .map(LockCustomerScope::getWeworkUserNum).collect(Collectors.toList()));
    }

    @Test
    void aLockTurnedOnNeedsAScope() {
        // Before any save the corp has no setting, so the detail is null rather than an empty
        // object.
        assertNull(lockCustomerService.lockCustomerDetail());
        // A lock that is switched on with no departments and no members is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> lockCustomerService.lockCustomerSetting(setting(1, Collections.emptyList(), Collections.emptyList())));
        // The rejected save left nothing behind.
        assertNull(lockCustomerService.lockCustomerDetail());
        LockCustomerReqDto noRule = setting(0, Collections.emptyList(), Collections.emptyList());
        // A null addRule is rejected even when the lock is off.
        noRule.setAddRule(null);
        assertThrows(IllegalArgumentException.class, () -> lockCustomerService.lockCustomerSetting(noRule));
        assertNull(lockCustomerService.lockCustomerDetail());
    }

    @Test
    void aPageLearnsWhichMemberHoldsItsVisitor() throws Exception {
        WeworkContact c = contact("Li Lei");
        relate(other, c, new Date());
        // The scope lists two members, but only other is related to c, so other is the one
        // expected back.
        lockCustomerService.lockCustomerSetting(setting(1, Collections.emptyList(), Arrays.asList(me.getNum(), other.getNum())));
        assertEquals(other.getWeworkUserId(), lockCustomerService.queryWeworkUserCode(pageRequest(c.getContactId())).getWeworkUserId());
        // A page request with no external user id yields null.
        assertNull(lockCustomerService.queryWeworkUserCode(pageRequest(null)));
    }
}
