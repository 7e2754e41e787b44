/*
 * Exercises the operator invoke service in two ways. The first runs a stored SOP condition end to
 * end: the service answers a request id, and the test reads the result back from the result
 * service. The second combines two in-memory results by the op of a condition. Conditions and SOP
 * membership come from the shared SOP support. result() builds results from customer/member
 * strings, and items() and sorted() flatten them back into that form so expectations stay short.
 * Guard cases check which bad inputs answer null and which throw.
 */
package com.syrizo.scrm.sop.operators.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.dto.OperatorResultItemDto;
import com.syrizo.scrm.common.enums.ConditionOpEnum;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.dal.marketing.entity.SopCondition;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.sop.service.OperatorResultService;
import com.syrizo.scrm.sop.service.impl.SopOperatorTestSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** OperatorInvokeService: runs a stage condition's operator for the SOP's members, and combines two results by a condition's op. */
@SpringBootTest(classes = Main.class)
class OperatorInvokeServiceTest extends SopOperatorTestSupport {
    @Autowired OperatorInvokeService service;
    @Autowired OperatorResultService results;

    /** With CustomerTagInvoker: a customer counts when its member's tags hold one tag of each group. */
    @Test
    void tagConditionRunsItsOperatorForTheSopMembers() {
        // a joins the SOP and outside does not, so outside's customer is excluded even though its
        // tags t1 and t3 would match.
        User a = user("a");
        User outside = user("outside");
        inSop(a);
        // This customer has t2 from group g1 and t3 from group g2, one tag of each group, so it
        // matches; the next customer has only t1 and lacks group g2.
        String both = customer(a, "t2", "t3");
        customer(a, "t1");
        customer(outside, "t1", "t3");
        SopCondition c = condition("customerTag", ConditionOpEnum.AND.getOpType(),
                "[{\"tagId\":\"t1\",\"groupId\":\"g1\",\"name\":\"n1\"},{\"tagId\":\"t2\",\"groupId\":\"g1\",\"name\":\"n2\"},"
                        + "{\"tagId\":\"t3\",\"groupId\":\"g2\",\"name\":\"n3\"}]");

        // conditionIdExecute answers a request id, and the stored result is fetched by that id.
        OperatorResult r = results.queryByRequestId(service.conditionIdExecute(c.getId()));

        assertEquals(Collections.singletonList(both + "/" + a.getId()), items(r));
        assertEquals(OperatorResultCustomerType.CUSTOMER_NUM.getType(), r.getCustomerType());
        assertEquals(OperatorResultMemberType.USER_ID.getType(), r.getMemberType());
    }

    @Test
    void conditionsThatCannotRun() {
        // A SOP member exists, so in each case below only the condition itself decides the
        // outcome.
        inSop(user("a"));
        assertNull(service.conditionIdExecute(null));
        SopCondition deleted = condition("customerTag", 0, "[]");
        deleted.setIsDeleted(1);
        sopConditionMapper.updateByPrimaryKeySelective(deleted);
        assertNull(service.conditionIdExecute(deleted.getId()));
        // Unparsable params answer null, while params that parse to JSON null throw.
        assertNull(service.conditionIdExecute(condition("customerTag", 0, "not json").getId()));
        assertThrows(UnsupportedOperationException.class,
                () -> service.conditionIdExecute(condition("unknown", 0, "[]").getId()));
        assertThrows(IllegalArgumentException.class,
                () -> service.conditionIdExecute(condition("customerTag", 0, "null").getId()));
        // Bumping sopId makes the next condition belong to a SOP for which the support created no
        // members; that run is expected to throw.
        sopId = sopId + 1;
        assertThrows(IllegalArgumentException.class,
                () -> service.conditionIdExecute(condition("customerTag", 0, "[]").getId()), "a SOP without members");
    }

    /** Customers by the op; a customer's member is left's, else right's; the rest is left's. */
    @Test
    void conditionOpCombinesTwoResults() {
        // left has no member for c1 and c4 and uses member type NOT_USE; right has members and
        // member type USER_ID.
        OperatorResult left = result(OperatorResultMemberType.NOT_USE, "c1/", "c2/m2", "c4/");
        OperatorResult right = result(OperatorResultMemberType.USER_ID, "c2/x", "c1/m1", "c3/m3");
        Long or = condition("customerTag", ConditionOpEnum.OR.getOpType(), "[]").getId();

        // With OR, all of c1 to c4 appear: c1 takes m1 from right because left's member is empty,
        // c2 keeps left's m2 instead of right's x, c3 comes only from right, and c4 comes only
        // from left with no member.
        OperatorResult r = service.execConditionOp("req", left, right, or);

        assertEquals(Arrays.asList("c1/m1", "c2/m2", "c3/m3", "c4/"), sorted(r));
        assertEquals("req", r.getRequestId());
        // USER_ID is expected even though left's member type is NOT_USE.
        assertEquals(OperatorResultMemberType.USER_ID.getType(), r.getMemberType());
        assertEquals(OperatorResultStatus.EXECUTING.getStatus(), r.getStatus());
        // AND keeps only c1 and c2, the customers both sides hold, with the same choice of member.
        assertEquals(Arrays.asList("c1/m1", "c2/m2"),
                sorted(service.execConditionOp("req", left, right, condition("x", ConditionOpEnum.AND.getOpType(), "[]").getId())));
        // NOT keeps left's customers that right lacks, which leaves only c4.
        assertEquals(Collections.singletonList("c4/"),
                items(service.execConditionOp("req", left, right, condition("x", ConditionOpEnum.NOT.getOpType(), "[]").getId())));
        // An op value that matches none of AND, OR or NOT answers null.
        assertNull(service.execConditionOp("req", left, right, condition("x", 9, "[]").getId()));
        // After this change the two results hold different customer types and cannot be combined.
        right.setCustomerType(OperatorResultCustomerType.MOBILE.getType());
        assertThrows(IllegalArgumentException.class, () -> service.execConditionOp("req", left, right, or));
    }

    /**
     * Each string is "customer/member". Splitting with limit -1 keeps a trailing empty part, so
     * "c1/" gives the member "" instead of failing on index 1.
     */
    OperatorResult result(OperatorResultMemberType memberType, String... customerSlashMember) {
        OperatorResult r = new OperatorResult();
        r.setRequestId(uid());
        r.setBizId(bizId);
        r.setStatus(OperatorResultStatus.EXECUTING.getStatus());
        r.setCustomerType(OperatorResultCustomerType.CUSTOMER_NUM.getType());
        r.setMemberType(memberType.getType());
        r.setList(Arrays.stream(customerSlashMember).map(s -> {
            OperatorResultItemDto i = new OperatorResultItemDto();
            i.setCustomerId(s.split("/", -1)[0]);
            i.setMemberId(s.split("/", -1)[1]);
            return i;
        }).collect(Collectors.toList()));
        return r;
    }

    static List<String> sorted(OperatorResult r) {
        return items(r).stream().sorted().collect(Collectors.toList());
    }

    static List<String> items(OperatorResult r) {
        // A null member prints as empty, so an item without a member reads "c4/" whether the
        // service stored null or "".
        return r.getList().stream().map(i -> i.getCustomerId() + "/" + (i.getMemberId() == null ? "" : i.getMemberId()))
                .collect(Collectors.toList());
    }
}
