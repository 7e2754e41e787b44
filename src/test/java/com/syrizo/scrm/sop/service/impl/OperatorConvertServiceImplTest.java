/*
 * Tests the result conversion service, which rewrites an operator result in place: it turns
 * customer ids into the requested id type, turns member ids into user ids, and updates the
 * result's type fields. result() builds a finished result from customer/member strings. items()
 * flattens a result back into a sorted, comma-joined string for comparison. A second test covers
 * the empty, unchanged and rejected cases.
 */
package com.syrizo.scrm.sop.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.dto.OperatorResultItemDto;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.sop.service.OperatorConvertService;
import java.util.Arrays;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** OperatorConvertServiceImpl: a result's customers to the wanted id type, its members to user ids. */
@SpringBootTest(classes = Main.class)
class OperatorConvertServiceImplTest extends SopOperatorTestSupport {
    @Autowired OperatorConvertService service;

    OperatorResult result(OperatorResultMemberType memberType, String... customerSlashMember) {
        OperatorResult r = new OperatorResult();
        r.setRequestId(uid());
        r.setBizId(bizId);
        r.setStatus(OperatorResultStatus.FINISH.getStatus());
        r.setCustomerType(OperatorResultCustomerType.CUSTOMER_NUM.getType());
        r.setMemberType(memberType.getType());
        r.setList(Arrays.stream(customerSlashMember).map(s -> {
            OperatorResultItemDto i = new OperatorResultItemDto();
            // This split has no limit, so every string passed here needs a non-empty member after
            // the slash; "c1/" would fail on index 1.
            i.setCustomerId(s.split("/")[0]);
            i.setMemberId(s.split("/")[1]);
            return i;
        }).collect(Collectors.toList()));
        return r;
    }

    static String items(OperatorResult r) {
        // Sorting before joining makes comparisons ignore item order.
        return r.getList().stream().map(i -> i.getCustomerId() + "/" + i.getMemberId()).sorted().collect(Collectors.joining(","));
    }

    /** Customer numbers to wework contact ids (a customer without one drops out), wework user ids to user ids. */
    @Test
    void customersAndMembersConverted() {
        User a = user("a");
        User b = user("b");
        String c1 = customer(null);
        String c2 = customer(null);
        // This customer number is registered only by a random eleven-digit mobile number starting
        // with 139 (eight random digits between 10000000 and 99999998 follow the prefix). It has
        // no contact id, so conversion should drop it.
        String noContact = store.numOf(bizId, "mobile", "139" + (10_000_000 + (int) (Math.random() * 89_999_999)));
        OperatorResult r = result(OperatorResultMemberType.WEWORK_USER_ID, c1 + "/" + a.getWeworkUserId(),
                c2 + "/" + b.getWeworkUserId(), noContact + "/" + a.getWeworkUserId());

        // Converts in place: r's list and type fields are changed.
        service.resultConvert(r, OperatorResultCustomerType.WEWORK_CONTACT_ID.getType());

        assertEquals(Arrays.asList(store.idOf(bizId, c1, "contact") + "/" + a.getId(), store.idOf(bizId, c2, "contact") + "/" + b.getId())
                .stream().sorted().collect(Collectors.joining(",")), items(r));
        assertEquals(OperatorResultCustomerType.WEWORK_CONTACT_ID.getType(), r.getCustomerType());
        // The member type goes from WEWORK_USER_ID to USER_ID.
        assertEquals(OperatorResultMemberType.USER_ID.getType(), r.getMemberType());
    }

    @Test
    void rules() {
        OperatorResult empty = result(OperatorResultMemberType.WEWORK_USER_ID);
        // An empty result still takes the target customer type, and its member type is set to
        // NOT_USE.
        service.resultConvert(empty, OperatorResultCustomerType.MOBILE.getType());
        assertEquals(OperatorResultCustomerType.MOBILE.getType(), empty.getCustomerType());
        assertEquals(OperatorResultMemberType.NOT_USE.getType(), empty.getMemberType());

        OperatorResult same = result(OperatorResultMemberType.USER_ID, "c1/5");
        // The target is the same customer type and the members are already user ids, so the item
        // stays unchanged.
        service.resultConvert(same, OperatorResultCustomerType.CUSTOMER_NUM.getType());
        assertEquals("c1/5", items(same));

        // 99 is not a customer type the test uses, and it is rejected.
        assertThrows(IllegalArgumentException.class, () -> service.resultConvert(same, 99));
        // A missing request id is rejected even for a conversion that would otherwise change
        // nothing.
        same.setRequestId(null);
        assertThrows(IllegalArgumentException.class,
                () -> service.resultConvert(same, OperatorResultCustomerType.CUSTOMER_NUM.getType()));
        OperatorResult noConverter = result(OperatorResultMemberType.USER_ID, "c1/5");
        noConverter.setCustomerType(OperatorResultCustomerType.MOBILE.getType());
        // No converter exists from mobile to leads id, so this conversion is unsupported.
        assertThrows(UnsupportedOperationException.class,
                () -> service.resultConvert(noConverter, OperatorResultCustomerType.LEADS_ID.getType()));
    }
}
