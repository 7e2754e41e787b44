/*
 * Drives the QR-code sync service end to end: given a member's corp and number, sync creates or
 * updates the member's contact way and stores the outcome in the config row (error code, isSync,
 * last sync time, QR config id and URL). Tests mark the config as synced long ago, call sync, then
 * poll until the last sync time moves past that mark. The contact way is fetched over HTTP from
 * the stored QR URL to check its user, state and skip_verify. Before each test both members are
 * set active with the QR code enabled.
 */
package com.syrizo.scrm.addfriend.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.addfriend.dto.SyncQrcodeDto;
import com.syrizo.scrm.addfriend.dto.req.AddFriendCfgListReq;
import com.syrizo.scrm.addfriend.dto.req.EnableReq;
import com.syrizo.scrm.addfriend.service.AddFriendCfgService;
import com.syrizo.scrm.addfriend.service.AddFriendCfgSyncService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfig;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import cn.mirevo.scrm.page.auth.service.ShortUrlService;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** A member's add-friend QR code kept in step with its config through WeChat Work's contact ways (the stand-in). */
@SpringBootTest(classes = Main.class)
class AddFriendCfgSyncServiceImplTest extends ContactTestSupport {
    @Autowired AddFriendCfgSyncService service;
    @Autowired AddFriendCfgService cfgService;
    @Autowired AddFriendConfigMapper configMapper;
    @Autowired WeworkContactLogMapper logMapper;
    @Autowired ShortUrlService shortUrlService;
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.task_add_friend_qrcode}") String topic;

    /**
     * Marker for a config that has not been synced yet; any real sync writes a later time.
     */
    static final Date LONG_AGO = new Date(946684800000L);

    /**
     * A refused contact way and startAll can both set enableQrcode to 0, so both members are reset
     * each time to status 1 with the QR code enabled.
     */
    @BeforeEach
    void activeMembers() {
        for (WeworkUser u : Arrays.asList(me, other)) {
            u.setStatus(1);
            u.setEnableQrcode(1);
            weworkUserMapper.updateByPrimaryKeySelective(u);
        }
    }

    /**
     * corp is a parameter, not the shared corpId, so the unauthorized-corp test can sync a member
     * of another corp.
     */
    SyncQrcodeDto dto(String corp, WeworkUser u) {
        SyncQrcodeDto d = new SyncQrcodeDto();
        d.setBizId(biz.getId());
        d.setCorpId(corp);
        d.setWeworkUserId(u.getWeworkUserId());
        d.setWeworkUserNum(u.getNum());
        return d;
    }

    AddFriendConfig config(WeworkUser u) {
        return configMapper.getByWeworkUser(u.getCorpId(), u.getNum());
    }

    /** Marks the member's config (if any) as synced long ago, so a new result shows. */
    void unsynced(WeworkUser u) {
        AddFriendConfig cfg = config(u);
        if (cfg != null) {
            cfg.setLastSyncTime(LONG_AGO);
            configMapper.updateByPrimaryKeySelective(cfg);
        }
    }

    /** The member's config once a sync has written its result (5 s at most). */
    AddFriendConfig synced(WeworkUser u) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        AddFriendConfig cfg = config(u);
        // Polls every 50 ms while there is no config, no sync time, or only the LONG_AGO mark.
        // After 5 s it returns whatever is stored, so a missing sync shows up as a failed
        // assertion on old values.
        while ((cfg == null || cfg.getLastSyncTime() == null || !cfg.getLastSyncTime().after(LONG_AGO)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            cfg = config(u);
        }
        return cfg;
    }

    /**
     * The stored qrcodeUrl returns JSON for the contact way, with config_id, state, user and
     * skip_verify read by the tests.
     */
    static JsonNode way(AddFriendConfig cfg) {
        return new RestTemplate().getForObject(cfg.getQrcodeUrl(), JsonNode.class);
    }

    /**
     * Resetting the mark first is what lets synced tell this run's result from an earlier one.
     */
    AddFriendConfig sync(WeworkUser u) throws InterruptedException {
        unsynced(u);
        service.sync(dto(corpId, u));
        return synced(u);
    }

    /**
     * The first sync creates the way with errorCode 0, isSync 1 and auto accept on. After skip
     * verify is switched off, a second sync keeps the same config id and turns skip_verify off, so
     * the way was updated in place.
     */
    @Test
    void syncMakesTheMembersContactWayThenUpdatesIt() throws Exception {
        AddFriendConfig cfg = sync(me);
        assertEquals(Arrays.asList(0, 1, 1), Arrays.asList(cfg.getErrorCode(), cfg.getIsSync(), cfg.getSkipVerifyCurrentEnabled()));
        JsonNode way = way(cfg);
        assertEquals(cfg.getQrConfigId(), way.path("config_id").asText());
        assertEquals(cfg.getQrcodeState(), way.path("state").asText());
        assertEquals("[\"" + me.getWeworkUserId() + "\"]", way.path("user").toString());
        assertTrue(way.path("skip_verify").asBoolean());

        BaseDto id = new BaseDto();
        id.setId(me.getNum());
        assertEquals(cfg.getQrcodeUrl(), cfgService.info(id).getQrcodeUrl());
        AddFriendCfgListReq listReq = new AddFriendCfgListReq();
        listReq.setWeworkUserId(me.getNum());
        String shortLink = cfgService.list(listReq).get(0).getQrcode();
        // The short code is the part of the link after the last slash; it must resolve to the
        // member's addFriendCfg page.
        assertTrue(shortUrlService.getOriginUrl(shortLink.substring(shortLink.lastIndexOf('/') + 1)).endsWith("/addFriendCfg?id=" + me.getNum()));

        EnableReq off = new EnableReq();
        off.setWeworkUserId(me.getNum());
        off.setIsEnabled(0);
        cfgService.enableSkipVerify(off);
        AddFriendConfig updated = sync(me);
        assertEquals(Arrays.asList(cfg.getQrConfigId(), 0, 1), Arrays.asList(updated.getQrConfigId(),
                updated.getSkipVerifyCurrentEnabled(), updated.getIsSync()));
        assertFalse(way(updated).path("skip_verify").asBoolean());
    }

    /**
     * me's window starts an hour from now, and other may accept only one friend a day; both must
     * come out with skip_verify off. Moving me's window to span the present turns it back on.
     */
    @Test
    void autoAcceptIsOffOutsideItsHoursAndOnceTodaysLimitIsReached() throws Exception {
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        AddFriendConfig hours = service.defaultConfig(biz.getId(), corpId, me.getNum(), -1L);
        hours.setSkipVerifyType(2);
        hours.setSkipVerifyStartTime(hhmm.format(DateUtils.addHours(new Date(), 1)));
        hours.setSkipVerifyEndTime(hhmm.format(DateUtils.addHours(new Date(), 2)));
        configMapper.insertSelective(hours);
        AddFriendConfig limited = service.defaultConfig(biz.getId(), corpId, other.getNum(), -1L);
        limited.setSkipVerifyIsLimited(1);
        limited.setSkipVerifyLimit(1);
        configMapper.insertSelective(limited);
        // One add today under other's QR state uses up its limit of 1.
        WeworkContactLog added = new WeworkContactLog();
        added.setCorpId(corpId);
        added.setWeworkUserNum(other.getNum());
        added.setState(limited.getQrcodeState());
        added.setAddTime(new Date());
        logMapper.insertSelective(added);

        assertFalse(way(sync(me)).path("skip_verify").asBoolean());
        assertFalse(way(sync(other)).path("skip_verify").asBoolean());
        hours = config(me);
        hours.setSkipVerifyStartTime(hhmm.format(DateUtils.addHours(new Date(), -1)));
        hours.setSkipVerifyEndTime(hhmm.format(DateUtils.addHours(new Date(), 1)));
        configMapper.updateByPrimaryKey(hours);
        assertTrue(way(sync(me)).path("skip_verify").asBoolean());
    }

    /**
     * A state longer than thirty characters makes the contact way fail with 40058. isSync then
     * stays 0 and the member's enableQrcode drops to 0, so later syncs do nothing until
     * syncRetryContactWay runs for the biz.
     */
    @Test
    void aRefusedContactWayStopsTheMembersQrcodeUntilRetried() throws Exception {
        AddFriendConfig cfg = service.defaultConfig(biz.getId(), corpId, me.getNum(), -1L);
        String state = cfg.getQrcodeState();
        cfg.setQrcodeState(state + "-longer-than-thirty");
        configMapper.insertSelective(cfg);
        cfg = sync(me);
        assertEquals(Arrays.asList(40058, 0), Arrays.asList(cfg.getErrorCode(), cfg.getIsSync()));
        assertEquals(0, (int) weworkUserMapper.selectByPrimaryKey(me.getId()).getEnableQrcode());

        unsynced(me);
        service.sync(dto(corpId, me));
        // With enableQrcode at 0, sync leaves the config untouched, so the mark is still LONG_AGO.
        assertEquals(LONG_AGO, config(me).getLastSyncTime());

        cfg = config(me);
        cfg.setQrcodeState(state);
        configMapper.updateByPrimaryKey(cfg);
        // With the short state restored, the retry rebuilds the way and it carries the original
        // state.
        service.syncRetryContactWay(biz.getId());
        cfg = synced(me);
        assertEquals(0, (int) cfg.getErrorCode());
        assertEquals(state, way(cfg).path("state").asText());
    }

    /**
     * A member in a freshly made corp id has no authorized app, so sync stores errorCode -1, the
     * message 企业未授权代开发自建应用 and isSync 0, even though the member had no config before.
     */
    @Test
    void aCorpWithoutTheAppGetsItsErrorStored() {
        WeworkUser stranger = new WeworkUser();
        stranger.setBizId(biz.getId());
        stranger.setCorpId("wwnone" + uid());
        stranger.setWeworkUserId("s" + uid());
        stranger.setNum("wu" + uid());
        stranger.setStatus(1);
        stranger.setEnableQrcode(1);
        stranger.setIsDeleted(0);
        weworkUserMapper.insertSelective(stranger);
        service.sync(dto(stranger.getCorpId(), stranger));
        AddFriendConfig cfg = config(stranger);
        assertEquals(Arrays.asList(-1, "企业未授权代开发自建应用", 0), Arrays.asList(cfg.getErrorCode(), cfg.getErrorMsg(), cfg.getIsSync()));
    }

    /**
     * A member with status 4 is skipped by startAll and has its enableQrcode set to 0. A record
     * for the end member is enqueued after startAll, and the topic is read up to that record, so
     * the check covers what startAll queued.
     */
    @Test
    void startAllQueuesTheActiveMembersOfAuthorizedCorps() {
        other.setStatus(4);
        weworkUserMapper.updateByPrimaryKeySelective(other);
        service.startAll();
        WeworkUser end = member("end");
        service.enqueue(dto(corpId, end));
        List<String> keys = ExternalContactModServiceImplTest.readUntil(bootstrap, topic, end.getNum()).stream()
                .map(ConsumerRecord::key).collect(Collectors.toList());
        assertTrue(keys.contains(me.getNum()));
        assertFalse(keys.contains(other.getNum()));
        assertEquals(0, (int) weworkUserMapper.selectByPrimaryKey(other.getId()).getEnableQrcode());
    }
}
