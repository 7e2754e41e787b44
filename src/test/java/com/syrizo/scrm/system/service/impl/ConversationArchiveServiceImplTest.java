/*
 * Drives the conversation-archive service through add, apply, edit and list for a corp unique to
 * each test instance. setUp logs in a fresh user before every test, since the service reads the
 * creator, updater, applicant name and biz id from the session. list filters by the corp name "企业"
 * plus bizId and can also filter by status. Status descriptions traced here are 1 待确认, 2 试用中, 3
 * 已开通 and 4 已关闭.
 */
package com.syrizo.scrm.system.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.ConversationArchive;
import com.syrizo.scrm.dal.biz.mapper.ConversationArchiveMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.system.dto.request.ConversationArchiveAddReqDto;
import com.syrizo.scrm.system.dto.request.ConversationArchiveApplyReqDto;
import com.syrizo.scrm.system.dto.request.ConversationArchiveEditReqDto;
import com.syrizo.scrm.system.dto.request.ConversationArchiveListReqDto;
import com.syrizo.scrm.system.service.ConversationArchiveService;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** Conversation-archive applications: added, applied for by a corp, edited and listed (ConversationArchiveServiceImpl). */
@SpringBootTest(classes = Main.class)
class ConversationArchiveServiceImplTest {
    @Autowired ConversationArchiveService archiveService;
    @Autowired ConversationArchiveMapper archiveMapper;
    @Autowired WeworkCorpMapper weworkCorpMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * A random 10-digit business id from 1000000000 up to 8999999999, so corp names and ids do not
     * clash across runs.
     */
    final long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
    final String corpId = "wwarch" + bizId;
    /**
     * 139 followed by 8 digits from 10000000 up to 99999998: an 11-digit mobile.
     */
    final String mobile = "139" + (10_000_000 + ThreadLocalRandom.current().nextInt(89_999_999));
    CurrentUserInfo user;

    @BeforeEach
    void setUp() {
        user = new CurrentUserInfo();
        user.setId(ThreadLocalRandom.current().nextLong(1, 1_000_000));
        user.setBizId(bizId);
        user.setCorpId(corpId);
        user.setName("申请人" + bizId);
        TestLogin.login(redisTemplate, prefix, user);
    }

    List<ConversationArchive> list(Integer status, PageDto page) {
        ConversationArchiveListReqDto req = new ConversationArchiveListReqDto();
        // The name filter also finds "企业…分部", as addEditAndList shows by expecting a count of 2.
        req.setCorpName("企业" + bizId);
        req.setStatus(status);
        req.setPageDto(page);
        return archiveService.getList(req);
    }

    @Test
    void addEditAndList() {
        ConversationArchiveAddReqDto add = new ConversationArchiveAddReqDto();
        add.setCorpId(corpId);
        add.setCorpName("企业" + bizId);
        add.setMobile(mobile);
        add.setStatus(2);
        add.setApplyCount(3L);
        // The same DTO is reused: the second add differs only by name suffix and status 3.
        archiveService.add(add);
        add.setCorpName("企业" + bizId + "分部");
        add.setStatus(3);
        archiveService.add(add);

        PageDto page = new PageDto();
        // Page size 1 shows that rows are limited to one while the total count on the page object
        // is still 2.
        page.setPageSize(1);
        List<ConversationArchive> rows = list(null, page);
        assertEquals(1, rows.size());
        assertEquals(2, page.getCount());
        // The first row on the page is the status 3 row.
        assertEquals("已开通", rows.get(0).getStatusDesc());
        assertEquals(user.getId(), rows.get(0).getCreatorId());

        // Filtering by status 2 finds only the trial row.
        ConversationArchive trial = list(2, new PageDto()).get(0);
        assertEquals("试用中", trial.getStatusDesc());
        ConversationArchiveEditReqDto edit = new ConversationArchiveEditReqDto();
        edit.setId(trial.getId());
        edit.setStatus(4);
        edit.setDealAmount(500L);
        archiveService.edit(edit);
        ConversationArchive row = archiveMapper.selectByPrimaryKey(trial.getId());
        assertEquals(4, row.getStatus());
        assertEquals("已关闭", row.getStatusDesc());
        assertEquals(500L, row.getDealAmount());
        // Edit leaves applyCount at 3 because the request does not set it.
        assertEquals(3L, row.getApplyCount());
        assertEquals(user.getId(), row.getUpdaterId());
        // After the move to status 4, no row has status 2.
        assertTrue(list(2, new PageDto()).isEmpty());
    }

    @Test
    void applyNeedsTheUsersCorp() {
        ConversationArchiveApplyReqDto apply = new ConversationArchiveApplyReqDto();
        apply.setMobile(mobile);
        // No corp row exists yet, so the apply stores nothing.
        archiveService.apply(apply);
        assertTrue(list(null, new PageDto()).isEmpty());

        WeworkCorp corp = new WeworkCorp();
        corp.setCorpId(corpId);
        corp.setCorpName("企业" + bizId);
        corp.setIsDeleted(0);
        // With a corp row for the user's corp id, apply can take the corp name from it.
        weworkCorpMapper.insertSelective(corp);
        archiveService.apply(apply);
        ConversationArchive row = list(null, new PageDto()).get(0);
        // An application starts at status 1.
        assertEquals(1, row.getStatus());
        assertEquals("待确认", row.getStatusDesc());
        assertEquals(user.getName(), row.getApplyName());
        assertEquals(mobile, row.getMobile());
        assertEquals(bizId, row.getBizId());
    }

    @Test
    void badMobileOrStatusIsRefused() {
        ConversationArchiveApplyReqDto apply = new ConversationArchiveApplyReqDto();
        // Five digits is not a valid mobile, so apply and add both reject it.
        apply.setMobile("12345");
        assertThrows(IllegalArgumentException.class, () -> archiveService.apply(apply));
        ConversationArchiveAddReqDto add = new ConversationArchiveAddReqDto();
        add.setCorpId(corpId);
        add.setCorpName("企业" + bizId);
        add.setMobile("12345");
        add.setStatus(1);
        assertThrows(IllegalArgumentException.class, () -> archiveService.add(add));
        ConversationArchiveEditReqDto edit = new ConversationArchiveEditReqDto();
        edit.setId(1L);
        // Status 9 is outside the accepted values, so edit rejects it before the row is looked up.
        edit.setStatus(9);
        assertThrows(IllegalArgumentException.class, () -> archiveService.edit(edit));
        // None of the refused calls wrote a row.
        assertTrue(list(null, new PageDto()).isEmpty());
    }
}
