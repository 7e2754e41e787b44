/*
 * Checks the refusal paths of the member id match: a corp with only a customized-app token and no
 * third-party authorization cannot fetch, and a refused match attempt must leave no matching flag
 * behind.
 */
package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.synctask.service.SuiteUserIdSyncService;
import java.util.ArrayList;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The member id match needs the third-party app's authorization and a visible department, and holds no lock when refused. */
@SpringBootTest(classes = Main.class)
class SuiteUserIdSyncServiceImplTest {
    @Autowired SuiteUserIdSyncService service;
    @Autowired SyncTestSupport support;

    @Test
    void matchRefusedWithoutSuiteOrDepartment() {
        // Only a customized-app token row is made, with no suite authorization, so fetch has
        // nothing to use.
        BusinessCustomer b = support.corp(2);
        assertThrows(BusinessException.class, () -> service.fetch(b.getCorpId()));
        // Called with no departments and one user id, this attempt has to give up.
        service.tryMatchUserIds(b.getCorpId(), new ArrayList<>(), Collections.singletonList("u1"));
        // isMatching stays false, so a later match for this corp is not blocked.
        assertFalse(service.isMatching(b.getCorpId()));
    }
}
