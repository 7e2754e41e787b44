/*
 * Checks that WeworkUserChatConfigService.getPermitUserList returns the distinct wework user ids
 * of one business's undeleted chat-config rows, using rows inserted straight through the mapper.
 */
package com.syrizo.scrm.chat.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.Sets;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.chat.service.WeworkUserChatConfigService;
import com.syrizo.scrm.dal.chat.entity.WeworkUserChatConfig;
import com.syrizo.scrm.dal.chat.mapper.WeworkUserChatConfigMapper;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class WeworkUserChatConfigServiceImplTest {
    @Autowired
    private WeworkUserChatConfigService service;
    @Autowired
    private WeworkUserChatConfigMapper mapper;

    @Test
    void permitUsersAreTheBizsUndeletedRows() {
        // A random business id in a wide range keeps these rows apart from other data in the
        // shared database, and bizId + 1 still falls inside that range for the foreign row.
        long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
        // The two undeleted u1 rows, one open and one closed, must collapse to a single u1; the
        // deleted u2 row and the u3 row of another business must not appear.
        insert(bizId, "u1", 0, 1);
        insert(bizId, "u1", 0, 0);
        insert(bizId, "u2", 1, 1);
        insert(bizId + 1, "u3", 0, 1);
        assertEquals(Sets.newHashSet("u1"), service.getPermitUserList(bizId));
    }

    /**
     * Each row gets a corp id derived from its business id and a create time, and the two flags
     * are passed through unchanged.
     */
    private void insert(long bizId, String userId, int deleted, int open) {
        WeworkUserChatConfig config = new WeworkUserChatConfig();
        config.setBizId(bizId);
        config.setCorpId("c" + bizId);
        config.setWeworkUserId(userId);
        config.setOpenChatConfig(open);
        config.setIsDeleted(deleted);
        config.setCreateTime(new Date());
        mapper.insertSelective(config);
    }
}
