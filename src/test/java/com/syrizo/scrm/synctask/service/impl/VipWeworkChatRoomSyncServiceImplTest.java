/*
 * Checks that the VIP chat sync fails with a BusinessException when the corp has a VIP-authorized
 * member but no customized-app token row to get a token from.
 */
package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.vip.entity.VipWeworkAuthorizeAccount;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAuthorizeAccountMapper;
import com.syrizo.scrm.synctask.service.VipWeworkChatRoomSyncService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The VIP chat sync of a corp with VIP members stops when the customized app gives no token. */
@SpringBootTest(classes = Main.class)
class VipWeworkChatRoomSyncServiceImplTest {
    @Autowired VipWeworkChatRoomSyncService service;
    @Autowired SyncTestSupport support;
    @Autowired VipWeworkAuthorizeAccountMapper accountMapper;

    @Test
    void fetchNeedsCustomizedAppToken() {
        // Null dev status: no token row is written for this business.
        BusinessCustomer b = support.corp(null);
        VipWeworkAuthorizeAccount a = new VipWeworkAuthorizeAccount();
        a.setBizId(b.getId());
        // The account is tied to the member through the member's num.
        a.setWeworkUserNum(support.user(b, "vip").getNum());
        accountMapper.insertSelective(a);
        // The VIP member exists, so the failure can only come from the missing token.
        assertThrows(BusinessException.class, () -> service.fetch(b.getCorpId()));
    }
}
