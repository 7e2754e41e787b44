/*
 * Gives each test a fresh business with a live-service account. Before each test it picks a random
 * business id, logs in a user for it and stores a meeting setting that points at the configured
 * live site. After each test it clears the login. Subclasses read bizId, corpId and setting, and
 * may update setting to reach other paths.
 */
package com.syrizo.scrm.meeting.service.impl;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;

/** A logged-in corp of its own with a live-service account (meeting setting) at the live stand-in. */
abstract class LiveAccountTestSupport {
    @Autowired MeetingSettingMapper settingMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${scrm.meeting.commonDomainSiteUrl}") String bjySite;

    long bizId;
    String corpId;
    MeetingSetting setting;

    @BeforeEach
    void corpWithLiveAccount() {
        // The id is drawn from [1,000,000, Long.MAX_VALUE / 2). The upper half stays free, so
        // bizId + 1, used for another business, cannot overflow.
        bizId = ThreadLocalRandom.current().nextLong(1_000_000L, Long.MAX_VALUE / 2);
        corpId = "wwlv" + bizId;
        CurrentUserInfo user = new CurrentUserInfo();
        user.setId(bizId);
        user.setBizId(bizId);
        user.setCorpId(corpId);
        // The user's id and bizId both equal the new business id, and its corpId is derived from
        // it, so every call in the test acts as this corp.
        TestLogin.login(redisTemplate, prefix, user);
        setting = new MeetingSetting();
        setting.setBizId(bizId);
        setting.setCorpId(corpId);
        setting.setDominSite(bjySite);
        setting.setBjyId("bplv" + bizId);
        setting.setBjyKey("key");
        setting.setIsDeleted(0);
        settingMapper.insertSelective(setting);
    }

    @AfterEach
    void logout() {
        // JUnit runs this after a failed test as well, so no login carries over into the next
        // test.
        LoginUtils.clear();
    }
}
