/*
 * Runs the customer-stage and new-customer operators end to end through stage conditions, for a
 * SOP whose only member is a. The tests set up state in two places: the customer center store that
 * the support exposes, with stages and bindings keyed by a's user key, and database rows for
 * stages and contact relations. run() creates a condition of the given type, executes it, and
 * answers the result's customer/member pairs sorted. Expected lists are sorted the same way, so
 * the order of the service's output does not matter.
 */
package com.syrizo.scrm.sop.operators.functions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.customer.center.dto.req.SetBindingReq;
import cn.mirevo.customer.center.dto.req.SetStageReq;
import cn.mirevo.customer.center.service.CustomerCenterStore;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.sop.operators.functions.OperatorInvokeService;
import com.syrizo.scrm.sop.service.OperatorResultService;
import com.syrizo.scrm.sop.service.impl.SopOperatorTestSupport;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * CustomerStageInvoker and NewCustomerQueryInvoker, through OperatorInvokeService as a stage condition runs them: the
 * customers (with their member) the operator's result holds. CustomerTagInvoker: OperatorInvokeServiceTest.
 */
@SpringBootTest(classes = Main.class)
class StageAndNewCustomerInvokersTest extends SopOperatorTestSupport {
    @Autowired OperatorInvokeService service;
    @Autowired OperatorResultService results;
    @Autowired CustomerStageMapper stageMapper;
    @Autowired WeworkContactRelationMapper relationMapper;

    User a;

    @BeforeEach
    void sopMember() {
        // a joins the SOP before each test, and every stage and binding entry below is keyed to a.
        a = user("a");
        inSop(a);
    }

    List<String> run(String type, String param) {
        // Each call creates a new condition with op 0, runs it, and reads the result by the
        // request id that the run answers.
        OperatorResult r = results.queryByRequestId(service.conditionIdExecute(condition(type, 0, param).getId()));
        // Member ids are concatenated as they are, so a missing member would print as "null".
        return r.getList().stream().map(i -> i.getCustomerId() + "/" + i.getMemberId()).sorted().collect(Collectors.toList());
    }

    /**
     * Inserts an undeleted stage of type 1 with the given order and answers its id; the test
     * treats order 1 as the business's first stage.
     */
    Long stage(int order) {
        CustomerStage s = new CustomerStage();
        s.setBizId(bizId);
        s.setCorpId(corpId);
        s.setStageName("stage" + order);
        s.setType(1);
        s.setOrder(order);
        s.setIsDeleted(0);
        stageMapper.insertSelective(s);
        return s.getId();
    }

    void setStage(String customer, Long stageId) {
        SetStageReq s = new SetStageReq();
        s.setStageId(stageId);
        // The stage is stored under a's user key, which makes it a's stage for this customer.
        store.customer(bizId, customer).getStages().put(CustomerCenterStore.userKey(a.getWeworkUserNum()), s);
    }

    void bind(String customer, int deleted) {
        SetBindingReq b = new SetBindingReq();
        b.setUserId(a.getId());
        b.setIsDeleted(deleted);
        // A deleted value of 1 marks the binding as unbound.
        store.customer(bizId, customer).getBindings().put(CustomerCenterStore.userKey(a.getWeworkUserNum()), b);
    }

    /** A customer at one of the stages; a bound customer without a stage is at the business's first stage. */
    @Test
    void stageCondition() {
        // The condition lists only the first and second stages; the third stage is left out.
        Long first = stage(1);
        Long second = stage(2);
        Long third = stage(3);
        String atSecond = customer(null);
        setStage(atSecond, second);
        // boundOnly has a live binding but no stage, so it counts as being at the first stage.
        String boundOnly = customer(null);
        bind(boundOnly, 0);
        // This customer is only at the third stage, so it is excluded. The next customer has
        // neither a stage nor a binding, so it is excluded too.
        setStage(customer(null), third);
        customer(null);

        List<String> found = run("customerStage", "[{\"id\":\"" + first + "\",\"name\":\"s1\"},{\"id\":\"" + second + "\",\"name\":\"s2\"}]");

        assertEquals(Arrays.asList(atSecond + "/" + a.getId(), boundOnly + "/" + a.getId()).stream().sorted()
                .collect(Collectors.toList()), found);
    }

    /** New wework customers: added to a member in the range; new leads: bound to a member (not unbound); or both. */
    @Test
    void newCustomerCondition() {
        // Times are epoch milliseconds, and the range below covers the last 24 hours (86_400_000
        // ms).
        long now = System.currentTimeMillis();
        String added = customer(null);
        // Added one hour ago, which is inside the range; the next relation is ten days old, which
        // is outside it.
        relate(added, new Date(now - 3_600_000));
        relate(customer(null), new Date(now - 10 * 86_400_000L));
        String bound = customer(null);
        bind(bound, 0);
        // This binding is unbound, so the customer does not count as a new lead.
        bind(customer(null), 1);
        String range = "\"addFriendStart\":" + (now - 86_400_000) + ",\"addFriendEnd\":" + now;

        assertEquals(Arrays.asList(added + "/" + a.getId()), run("newCustomer", "{\"qyNewCustomer\":1," + range + "}"));
        assertEquals(Arrays.asList(bound + "/" + a.getId()), run("newCustomer", "{\"newLeads\":1}"));
        assertEquals(Arrays.asList(added + "/" + a.getId(), bound + "/" + a.getId()).stream().sorted().collect(Collectors.toList()),
                run("newCustomer", "{\"qyNewCustomer\":1,\"newLeads\":1," + range + "}"));
        // Params holding only addFriendEnd are expected to throw BusinessException.
        assertThrows(BusinessException.class, () -> run("newCustomer", "{\"addFriendEnd\":" + now + "}"));
    }

    void relate(String customer, Date addTime) {
        WeworkContactRelation r = new WeworkContactRelation();
        r.setNum("r" + uid());
        r.setBizId(bizId);
        r.setCorpId(corpId);
        r.setWeworkUserId(a.getWeworkUserId());
        // The store's contact id for the customer links this relation to that customer.
        r.setContactId(store.idOf(bizId, customer, "contact"));
        r.setAddTime(addTime);
        r.setIsDeleted(0);
        relationMapper.insertSelective(r);
    }
}
