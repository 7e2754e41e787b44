/*
 * Checks which member ScrmLockCustomerServiceImpl returns for a customer once a lock is saved
 * through LockCustomerService. Each test relates members to a contact, or records orders, with
 * chosen times, saves a lock through lock(...), then asks queryWeworkUserCodeByContactId through
 * holder(...). The cases cover addRule choosing the first or last member to add the customer,
 * department scopes including sub-departments, orders of scoped members coming before friends, and
 * null when the lock is off or the contact is unknown.
 */
package com.syrizo.scrm.lockcustomer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.service.CustomerOrderStore;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.ScrmLockCustomerService;
import com.syrizo.scrm.common.service.dto.resp.WeworkUserResp;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.system.entity.LockCustomer;
import com.syrizo.scrm.dal.system.mapper.LockCustomerMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.lockcustomer.dto.LockCustomerReqDto;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** ScrmLockCustomerServiceImpl picks the member in the lock's scope a customer goes to: an order's, else a friend's. */
@SpringBootTest(classes = Main.class)
class ScrmLockCustomerServiceImplTest extends MemberTestSupport {
    /**
     * Used only to save lock settings, so every lock is stored the same way as through the
     * settings page.
     */
    @Autowired ScrmLockCustomerService scrmLockCustomerService;
    @Autowired LockCustomerService lockCustomerService;
    @Autowired LockCustomerMapper lockCustomerMapper;
    @Autowired CustomerOrderStore orderStore;

    /**
     * Always saves a lock that is switched on; the rules and the scope vary per call.
     */
    void lock(int addRule, int orderState, int orderRule, List<Integer> depIds, List<String> userNums) {
        LockCustomerReqDto r = new LockCustomerReqDto();
        r.setState(1);
        r.setAddRule(addRule);
        r.setOrderState(orderState);
        r.setOrderRule(orderRule);
        r.setWeworkDepIds(depIds);
        r.setWeworkUserIds(userNums);
        lockCustomerService.lockCustomerSetting(r);
    }

    String holder(WeworkContact c) {
        return holderOrNull(c.getContactId());
    }

    /**
     * Maps a null answer to null so a test can assert that no one holds the customer.
     */
    String holderOrNull(String contactId) {
        WeworkUserResp resp = scrmLockCustomerService.queryWeworkUserCodeByContactId(contactId, corpId);
        return resp == null ? null : resp.getWeworkUserId();
    }

    @Test
    void theFirstOrLastMemberInScopeWhoAddedTheCustomerHoldsIt() {
        WeworkUser third = member("third");
        WeworkContact c = contact("Li Lei");
        // Times are offsets from one reading: other added 120 s ago, me 60 s ago, third now.
        long now = System.currentTimeMillis();
        // Synced in another order than they were added: other first, then me, third out of scope last.
        relate(me, c, new Date(now - 60_000));
        relate(other, c, new Date(now - 120_000));
        relate(third, c, new Date(now));
        // With addRule 0 the earliest scoped adder wins: other at -120 s, ahead of me at -60 s.
        lock(0, 0, 0, Collections.emptyList(), Arrays.asList(me.getNum(), other.getNum()));
        assertEquals(other.getWeworkUserId(), holder(c));
        // With addRule 1 the latest scoped adder wins: me, because third is later but outside the
        // scope.
        lock(1, 0, 0, Collections.emptyList(), Arrays.asList(me.getNum(), other.getNum()));
        assertEquals(me.getWeworkUserId(), holder(c));
        assertEquals("me", scrmLockCustomerService.queryWeworkUserCodeByContactId(c.getContactId(), corpId).getName());
    }

    @Test
    void aDepartmentInScopeTakesInItsSubDepartments() {
        // Department 21 holds me; department 22 is its child and holds other.
        department(21, 0, "Sales", me);
        department(22, 21, "Sales east", other);
        WeworkContact c = contact("Han Meimei");
        relate(other, c, new Date());
        // Only department 21 is in scope, yet other, who belongs only to sub-department 22, is
        // found as the holder.
        lock(0, 0, 0, Collections.singletonList(21), Collections.emptyList());
        assertEquals(other.getWeworkUserId(), holder(c));
        // A contact no member has added has no holder.
        assertNull(holder(contact("Nobody's")));
    }

    @Test
    void withOrdersOnTheOrderOfAMemberInScopeComesFirst() {
        WeworkContact c = contact("Wang Fang");
        relate(me, c, new Date());
        // A second platform user bound to other's WeChat Work user id, so an order can belong to
        // other.
        User otherUser = new User();
        otherUser.setBizId(biz.getId());
        otherUser.setCorpId(corpId);
        otherUser.setName("other user");
        otherUser.setWeworkUserId(other.getWeworkUserId());
        otherUser.setEnabled(1);
        otherUser.setIsDeleted(0);
        userMapper.insertSelective(otherUser);
        long now = System.currentTimeMillis();
        // Other's order is 60 s older than user's order; the expectations below treat user's order
        // as me's.
        order(c, otherUser.getId(), new Date(now - 60_000));
        order(c, user.getId(), new Date(now));
        List<String> both = Arrays.asList(me.getNum(), other.getNum());

        // With orderRule 1 the earlier order wins, giving other.
        lock(0, 1, 1, Collections.emptyList(), both);
        assertEquals(other.getWeworkUserId(), holder(c));
        // With orderRule 0 the later order wins, giving me.
        lock(0, 1, 0, Collections.emptyList(), both);
        assertEquals(me.getWeworkUserId(), holder(c));
        // Only orders of members in scope count, and they come before friends.
        lock(0, 1, 0, Collections.emptyList(), Collections.singletonList(other.getNum()));
        assertEquals(other.getWeworkUserId(), holder(c));
        // With orderState 0 orders are ignored, and other never added c, so no one holds it.
        lock(0, 0, 0, Collections.emptyList(), Collections.singletonList(other.getNum()));
        assertNull(holder(c));
    }

    void order(WeworkContact c, Long userId, Date time) {
        OrderReq o = new OrderReq();
        o.setBizId(biz.getId());
        o.setOrderNo("dd" + uid());
        o.setUserId(userId);
        o.setCreateTime(time);
        // The customer number is set on the object save returns, after save was called.
        orderStore.save(o).setCustomerNum(c.getCustomerNum());
    }

    @Test
    void noLockOrNoCustomerGivesNoOne() {
        WeworkContact c = contact("Zhao Lei");
        relate(me, c, new Date());
        // No lock has been saved yet, so even a related member is not returned.
        assertNull(holder(c));
        lock(0, 0, 0, Collections.emptyList(), Collections.singletonList(me.getNum()));
        assertEquals(me.getWeworkUserId(), holder(c));
        LockCustomer lc = lockCustomerMapper.queryLockCustomer(corpId);
        // Switching the lock off directly in the table is enough to make the lookup return null.
        lc.setState(0);
        lockCustomerMapper.updateByPrimaryKeySelective(lc);
        assertNull(holder(c));
        // An empty contact id also gives null.
        assertNull(holderOrNull(""));
    }
}
