/*
 * Tests the customized-app sync. fetch grants isAgentAuth from the app's visible scope, and sync
 * starts only when the app's dev status is DONE. Members, departments and the app scope are set up
 * in the stub and the database before each call, and results are read back as fresh rows.
 */
package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.CustomizedAppDevStatus;
import com.syrizo.scrm.common.enums.WeworkUserSyncStatus;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.synctask.service.CustomizedSyncService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class CustomizedSyncServiceImplTest extends ContactTestSupport {
    @Autowired CustomizedSyncService service;

    /** Members named by the app, or in a department it lists (with sub-departments), get the app; the others lose it. */
    @Test
    void fetchGrantsTheAppsVisibleMembers() {
        // sub starts SYNCHRONIZED while me starts ONLY_CORP and is recorded as the biz's applying
        // member, so the two enter fetch in different sync states.
        WeworkUser sub = member("sub");
        sub.setSyncStatus(WeworkUserSyncStatus.SYNCHRONIZED.getValue());
        weworkUserMapper.updateByPrimaryKeySelective(sub);
        me.setSyncStatus(WeworkUserSyncStatus.ONLY_CORP.getValue());
        weworkUserMapper.updateByPrimaryKeySelective(me);
        biz.setApplyWeworkUserId(me.getWeworkUserId());
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
        put("put_department", "{\"id\":2,\"name\":\"d\",\"parentid\":1}");
        // Department 3 is a child of 2, and only 2 is listed, so sub is visible only through the
        // sub-department rule.
        put("put_department", "{\"id\":3,\"name\":\"s\",\"parentid\":2}");
        put("put_user", "{\"userid\":\"" + sub.getWeworkUserId() + "\",\"name\":\"sub\",\"department\":[3]}");
        agent("\"allow_userinfos\":{\"user\":[{\"userid\":\"" + me.getWeworkUserId() + "\"}]},\"allow_partys\":{\"partyid\":[2]}");

        service.fetch(corpId);

        assertEquals(1, auth(me));
        assertEquals(1, auth(sub));
        assertEquals(0, auth(other));
        // fetch must also leave a user row for sub in the corp.
        assertNotNull(userMapper.getByWeworkUserIdAndCorpId(sub.getWeworkUserId(), corpId));
    }

    /** sync() starts only when the customized app is fully set up. */
    @Test
    void syncNeedsAFinishedApp() {
        // DEVELOPING must be refused and DONE accepted; the non-null value is what sync() returns
        // once it starts.
        tokenMapper.setDevStatusByBizId(biz.getId(), customizedId, CustomizedAppDevStatus.DEVELOPING.getValue());
        assertThrows(BusinessException.class, () -> service.sync());
        tokenMapper.setDevStatusByBizId(biz.getId(), customizedId, CustomizedAppDevStatus.DONE.getValue());
        assertNotNull(service.sync());
    }

    int auth(WeworkUser u) {
        return weworkUserMapper.selectByPrimaryKey(u.getId()).getIsAgentAuth();
    }
}
