/*
 * Exercises the add-friend config service inside a Spring Boot context with real mappers and
 * Kafka. Listing creates one default config for each member the operator may manage and queues a
 * QR-code sync message. Batch modify rewrites that single config row and its live tag set, and
 * each enable switch sets one flag. The new-friend list and its origins are built from contact-log
 * rows. Helpers build requests and read rows straight through the mappers, so assertions check
 * stored state as well as service results. The tests accept me as a manageable member and expect
 * other to be refused.
 */
package com.syrizo.scrm.addfriend.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.addfriend.dto.AttachTagDto;
import com.syrizo.scrm.addfriend.dto.OriginItemDto;
import com.syrizo.scrm.addfriend.dto.RemarkDto;
import com.syrizo.scrm.addfriend.dto.SkipVerifyDto;
import com.syrizo.scrm.addfriend.dto.WelcomeDto;
import com.syrizo.scrm.addfriend.dto.req.AddFriendCfgListReq;
import com.syrizo.scrm.addfriend.dto.req.AddFriendCfgModifyReq;
import com.syrizo.scrm.addfriend.dto.req.AddFriendListReq;
import com.syrizo.scrm.addfriend.dto.req.EnableReq;
import com.syrizo.scrm.addfriend.dto.resp.AddFriendCfgListResp;
import com.syrizo.scrm.addfriend.dto.resp.AddFriendListResp;
import com.syrizo.scrm.addfriend.service.AddFriendCfgService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfig;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfigTag;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigMapper;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigTagMapper;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Each managed member's add-friend settings (auto accept, remark, tags, welcome), its "contact me" QR code and the
 * new friends it brought, by origin.
 */
@SpringBootTest(classes = Main.class)
class AddFriendCfgServiceImplTest extends ContactTestSupport {
    @Autowired AddFriendCfgService service;
    @Autowired AddFriendConfigMapper configMapper;
    @Autowired AddFriendConfigTagMapper configTagMapper;
    @Autowired WeworkContactLogMapper logMapper;
    @Autowired MarketingPlanMapper planMapper;
    @Autowired ChannelMapper channelMapper;
    /**
     * Broker and topic that listing publishes sync requests to; the first test reads them back to
     * prove a message was queued for me.
     */
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.task_add_friend_qrcode}") String topic;

    /**
     * Page 1 of 10 rows is enough here, since each member is expected to own at most one config.
     */
    static PageDto page() {
        PageDto p = new PageDto();
        p.setPageNum(1);
        p.setPageSize(10);
        return p;
    }

    /**
     * A null member number lists every member the operator manages, and a number narrows the list
     * to that member; the first test expects an empty result for other.
     */
    List<AddFriendCfgListResp> list(String weworkUserNum) {
        AddFriendCfgListReq req = new AddFriendCfgListReq();
        req.setWeworkUserId(weworkUserNum);
        req.setPageDto(page());
        return service.list(req);
    }

    /**
     * Reads rows straight from the table by corp and member number, so tests can count what the
     * service created, e.g. exactly one row after two list calls.
     */
    List<AddFriendConfig> configs(WeworkUser u) {
        AddFriendConfig q = new AddFriendConfig();
        q.setCorpId(corpId);
        q.setWeworkUserNum(u.getNum());
        return configMapper.select(q);
    }

    /**
     * Builds a full modify request for one member with all four features on: skip verify of type 2
     * between 09:00 and 18:00, remark format {name}-vip, the given tag ids and welcome text hello.
     * The batch test compares the stored row with these exact values, and the varargs keep
     * duplicate ids so the service must collapse them.
     */
    AddFriendCfgModifyReq modify(WeworkUser u, String... tagIds) {
        AddFriendCfgModifyReq req = new AddFriendCfgModifyReq();
        req.setWeworkUserIds(Collections.singletonList(u.getNum()));
        SkipVerifyDto skip = new SkipVerifyDto();
        skip.setIsEnabled(1);
        skip.setType(2);
        skip.setStartTime("09:00");
        skip.setEndTime("18:00");
        req.setSkipVerify(skip);
        RemarkDto remark = new RemarkDto();
        remark.setIsEnabled(1);
        remark.setFormat("{name}-vip");
        req.setRemark(remark);
        AttachTagDto tag = new AttachTagDto();
        tag.setIsEnabled(1);
        tag.setWeworkTagIds(Arrays.asList(tagIds));
        req.setAttachTag(tag);
        WelcomeDto welcome = new WelcomeDto();
        welcome.setIsEnabled(1);
        welcome.setText("hello");
        req.setWelcome(welcome);
        return req;
    }

    /**
     * Only rows with isDeleted 0 count, so tags dropped by an earlier modify are excluded; sorting
     * makes the comparison independent of row order.
     */
    List<String> liveTags(WeworkUser u) {
        AddFriendConfigTag q = new AddFriendConfigTag();
        q.setCorpId(corpId);
        q.setWeworkUserNum(u.getNum());
        q.setIsDeleted(0);
        return configTagMapper.select(q).stream().map(AddFriendConfigTag::getTagId).sorted().collect(Collectors.toList());
    }

    /**
     * The on value is passed through unchecked, so a test can send 2 and expect it to be refused.
     */
    EnableReq enable(WeworkUser u, int on) {
        EnableReq r = new EnableReq();
        r.setWeworkUserId(u.getNum());
        r.setIsEnabled(on);
        return r;
    }

    /**
     * Inserts one contact-log row as if the member gained a friend just now. state carries a QR or
     * plan state, and planId and channelId tie the row to a marketing plan channel. A fresh
     * contact id per call keeps rows distinct.
     */
    WeworkContactLog log(WeworkUser u, String name, String state, Long planId, Long channelId) {
        WeworkContactLog l = new WeworkContactLog();
        l.setBizId(biz.getId());
        l.setCorpId(corpId);
        l.setWeworkUserNum(u.getNum());
        l.setContactId("wm" + uid());
        l.setName(name);
        l.setState(state);
        l.setPlanId(planId);
        l.setChannelId(channelId);
        l.setAddTime(new Date());
        l.setIsDeleted(0);
        logMapper.insertSelective(l);
        return l;
    }

    /**
     * Renders each of me's new friends as nickname:originName and sorts them; a friend whose
     * origin is not resolved prints originName as null, as the late row does.
     */
    List<String> friends(OriginItemDto origin) {
        AddFriendListReq req = new AddFriendListReq();
        req.setWeworkUserId(me.getNum());
        req.setOriginQuery(origin);
        return service.addFriendList(req).stream().map(r -> r.getNickname() + ":" + r.getOriginName()).sorted().collect(Collectors.toList());
    }

    /**
     * In the origin test, type 1 is natural traffic, 3 the member's QR code and 2 a plan channel;
     * only type 2 carries a planChannelId.
     */
    static OriginItemDto origin(Integer type, String planChannelId) {
        OriginItemDto o = new OriginItemDto();
        o.setType(type);
        o.setPlanChannelId(planChannelId);
        return o;
    }

    /**
     * The first list call creates me's config with errorCode -999, updator 系统自动生成, no QR code yet
     * and a qrcodeState starting AFC_$_, and it publishes a message carrying me's WeChat Work user
     * id.
     */
    @Test
    void listMakesADefaultConfigForEachManagedMemberAndQueuesItsSync() {
        List<AddFriendCfgListResp> listed = list(null);
        assertEquals(1, listed.size());
        AddFriendCfgListResp mine = listed.get(0);
        assertEquals(Arrays.asList(me.getNum(), "me", -999, "系统自动生成"),
                Arrays.asList(mine.getWeworkUserId(), mine.getWeworkUserNickname(), mine.getErrorCode(), mine.getUpdatorName()));
        assertNull(mine.getQrcode());
        assertEquals(1, mine.getSkipVerify().getIsEnabled());
        AddFriendConfig cfg = configs(me).get(0);
        assertTrue(cfg.getQrcodeState().startsWith("AFC_$_"));
        // Reads the topic until a record for me's number turns up, then checks the last record
        // read.
        List<ConsumerRecord<String, String>> seen = ExternalContactModServiceImplTest.readUntil(bootstrap, topic, me.getNum());
        assertTrue(seen.get(seen.size() - 1).value().contains("\"weworkUserId\":\"" + me.getWeworkUserId() + "\""));

        // A second listing must reuse the existing config, not add another; other gets neither a
        // listing nor a config.
        list(null);
        assertEquals(1, configs(me).size());
        assertTrue(list(other.getNum()).isEmpty());
        assertTrue(configs(other).isEmpty());
    }

    /**
     * Two modifies in a row must leave one config with every field from the second request, isSync
     * reset to 0, updateBy set to the current user, and exactly tags b and c live.
     */
    @Test
    void batchModifyKeepsOneConfigAndTheChosenTags() {
        // The listing later checks the names a, b and c, which ties these ids to those names.
        List<String> tags = tags("g" + uid(), "a", "b", "c");
        service.batchModify(modify(me, tags.get(0), tags.get(1)));
        // Tag a is dropped and c is given twice, so this call checks both that a is removed and
        // that the duplicate leaves one live row for c.
        service.batchModify(modify(me, tags.get(1), tags.get(2), tags.get(2)));
        List<AddFriendConfig> configs = configs(me);
        assertEquals(1, configs.size());
        AddFriendConfig cfg = configs.get(0);
        assertEquals(Arrays.asList(1, 2, "09:00", "18:00", 1, "{name}-vip", 1, 1, 0, user.getId()),
                Arrays.asList(cfg.getSkipVerifyIsEnabled(), cfg.getSkipVerifyType(), cfg.getSkipVerifyStartTime(),
                        cfg.getSkipVerifyEndTime(), cfg.getRemarkIsEnabled(), cfg.getRemarkFormat(), cfg.getAttachTagIsEnabled(),
                        cfg.getWelcomeIsEnabled(), cfg.getIsSync(), cfg.getUpdateBy()));
        // Arrays.asList is fixed-size but can be sorted in place; sorting matches the order
        // liveTags returns.
        List<String> expected = Arrays.asList(tags.get(1), tags.get(2));
        expected.sort(null);
        assertEquals(expected, liveTags(me));

        AddFriendCfgListResp listed = list(me.getNum()).get(0);
        assertEquals(Arrays.asList("b", "c"), listed.getAttachTag().getWeworkTags().stream().map(StrIdAndNameDto::getName).sorted()
                .collect(Collectors.toList()));
        assertEquals(Arrays.asList("hello", "operator"), Arrays.asList(listed.getWelcome().getText(), listed.getUpdatorName()));

        // other cannot be managed, so the call fails with a message starting 你无权操作该成员 and writes
        // no config for it.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> service.batchModify(modify(other)))
                .getMessage().startsWith("你无权操作该成员"));
        assertTrue(configs(other).isEmpty());
    }

    /**
     * isSync is first forced to 1 so the test can see the switches reset it to 0. Skip verify goes
     * off while remark, welcome and tag go on, an enable value of 2 is refused, and a switch for
     * other is refused.
     */
    @Test
    void eachSwitchFlipsItsOwnFlag() {
        list(null);
        AddFriendConfig cfg = configs(me).get(0);
        cfg.setIsSync(1);
        configMapper.updateByPrimaryKey(cfg);
        service.enableSkipVerify(enable(me, 0));
        service.enableRemark(enable(me, 1));
        service.enableWelcome(enable(me, 1));
        service.enableAttachTag(enable(me, 1));
        cfg = configs(me).get(0);
        assertEquals(Arrays.asList(0, 0, 1, 1, 1), Arrays.asList(cfg.getSkipVerifyIsEnabled(), cfg.getIsSync(),
                cfg.getRemarkIsEnabled(), cfg.getWelcomeIsEnabled(), cfg.getAttachTagIsEnabled()));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> service.enableRemark(enable(other, 1)))
                .getMessage().startsWith("你无权操作该成员"));
        assertThrows(IllegalArgumentException.class, () -> service.enableWelcome(enable(me, 2)));
    }

    /**
     * The six logs cover every origin path: no state, me's QR state, a plan state with a real
     * channel, the same plan with channel -1, a plan state with no plan, and one friend of other
     * that must never show.
     */
    @Test
    void newFriendsAreListedByTheirOrigin() {
        list(null);
        String qrState = configs(me).get(0).getQrcodeState();
        MarketingPlan plan = new MarketingPlan();
        plan.setBizId(biz.getId());
        plan.setCorpId(corpId);
        plan.setName("spring");
        planMapper.insertSelective(plan);
        Channel channel = new Channel();
        channel.setNum("c" + uid());
        channel.setBizId(biz.getId());
        channel.setName("ads");
        channel.setIsDeleted(0);
        channelMapper.insertSelective(channel);
        String planState = "plan" + uid();
        log(me, "natural", null, null, null);
        log(me, "scan", qrState, null, null);
        log(me, "ad", planState, plan.getId(), channel.getId());
        log(me, "default", planState, plan.getId(), -1L);
        log(me, "late", planState, null, null);
        log(other, "others", null, null, null);

        AddFriendListReq mine = new AddFriendListReq();
        mine.setWeworkUserId(me.getNum());
        List<OriginItemDto> origins = service.getOriginList(mine);
        // Origins come back as natural, me's QR code, then the plan channels with the default
        // channel (channel -1) first. The late row adds no origin.
        assertEquals(Arrays.asList("自然流量", "成员示例科技二维码", "spring-默认渠道", "spring-ads"),
                origins.stream().map(OriginItemDto::getName).collect(Collectors.toList()));
        assertEquals(Arrays.asList(1, 3, 2, 2), origins.stream().map(OriginItemDto::getType).collect(Collectors.toList()));

        // With no filter, all five of me's friends are listed; late has no plan id, so its origin
        // name is null.
        assertEquals(Arrays.asList("ad:spring-ads", "default:spring-默认渠道", "late:null", "natural:自然流量", "scan:成员示例科技二维码"),
                friends(null));
        assertEquals(Collections.singletonList("natural:自然流量"), friends(origin(1, null)));
        assertEquals(Collections.singletonList("scan:成员示例科技二维码"), friends(origin(3, null)));
        // Index 3 is the spring-ads origin and index 2 the default channel, following the order
        // asserted above.
        assertEquals(Collections.singletonList("ad:spring-ads"), friends(origin(2, origins.get(3).getPlanChannelId())));
        assertEquals(Collections.singletonList("default:spring-默认渠道"), friends(origin(2, origins.get(2).getPlanChannelId())));
        // An unknown planChannelId is a BusinessException with PARAM_ERROR, while type 2 with no
        // id fails earlier as an IllegalArgumentException.
        assertEquals(CommonErrorCode.PARAM_ERROR, assertThrows(BusinessException.class,
                () -> friends(origin(2, "zz-1"))).getErrorCode());
        assertThrows(IllegalArgumentException.class, () -> friends(origin(2, null)));
    }

    /**
     * Even when other has a config and a log under its QR state, listing its friends is still
     * refused, so existing data does not get past the permission check.
     */
    @Test
    void newFriendsOfAnUnmanagedMemberAreRefused() {
        AddFriendConfig cfg = new AddFriendConfig();
        cfg.setBizId(biz.getId());
        cfg.setCorpId(corpId);
        cfg.setWeworkUserNum(other.getNum());
        cfg.setQrcodeState("AFC_$_" + uid());
        configMapper.insertSelective(cfg);
        log(other, "others", cfg.getQrcodeState(), null, null);
        AddFriendListReq req = new AddFriendListReq();
        req.setWeworkUserId(other.getNum());
        assertTrue(assertThrows(IllegalArgumentException.class, () -> service.addFriendList(req))
                .getMessage().startsWith("你无权操作该成员"));
    }
}
