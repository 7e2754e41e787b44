/*
 * Tests saveFollowRecord across the follow types used here: 1 base-info changes, 2 stage change, 3
 * follow entry, 4 tag change, 5 transfer and 6 with no content. Each test logs in a user of a new
 * business through login() and builds a request with req(type). It then reads back the records of
 * the per-instance contact id in id order. A saved record's content is the rendered text of the
 * change. The record is also pushed to the customer centre store and kept as the member's last
 * follow; a CRM business marks the lead followed, and an appointment becomes a notice.
 */
package com.syrizo.scrm.follow.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CustomerCenterStore;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.NoticeType;
import com.syrizo.scrm.common.service.dto.req.followparam.CorpTagDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.entity.WeworkUserLastFollow;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.follow.mapper.WeworkUserLastFollowMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.region.entity.Area;
import com.syrizo.scrm.dal.region.mapper.AreaMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.entity.CustomerStageReason;
import com.syrizo.scrm.dal.system.entity.Notice;
import com.syrizo.scrm.dal.system.entity.Package;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.system.mapper.CustomerStageReasonMapper;
import com.syrizo.scrm.dal.system.mapper.NoticeMapper;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.follow.dto.AllocateInfo;
import com.syrizo.scrm.follow.dto.CustomerBaseInfo;
import com.syrizo.scrm.follow.dto.CustomerStageInfo;
import com.syrizo.scrm.follow.dto.CustomerTagInfo;
import com.syrizo.scrm.follow.dto.FollowInfo;
import com.syrizo.scrm.follow.dto.FollowReqDto;
import com.syrizo.scrm.follow.service.FollowService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

/** FollowServiceImpl writes a customer's follow records, the member's last follow, and passes them to the customer centre and the CRM. */
@SpringBootTest(classes = Main.class)
class FollowServiceImplTest {
    @Autowired FollowService followService;
    @Autowired FollowRecordMapper followRecordMapper;
    @Autowired WeworkUserLastFollowMapper lastFollowMapper;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired PackageMapper packageMapper;
    @Autowired UserMapper userMapper;
    @Autowired WeworkUserMapper weworkUserMapper;
    @Autowired AreaMapper areaMapper;
    @Autowired CustomerStageMapper stageMapper;
    @Autowired CustomerStageReasonMapper reasonMapper;
    @Autowired NoticeMapper noticeMapper;
    @Autowired CcCustomerNumService ccCustomerNumService;
    @Autowired CustomerCenterStore store;
    @Autowired CrmLeadsService crmLeadsService;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;

    /**
     * Sixteen hex characters of a random UUID, new per test instance; it suffixes the contact,
     * corp and member ids.
     */
    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    final String contactId = "wm" + uid;

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    /** A logged-in user of a new business; with crm, the business's package belongs to the CRM system (2). */
    CurrentUserInfo login(boolean crm) {
        Package p = new Package();
        // Package system 2 for CRM, else 1; the business holds the package id as text in pkgIds.
        p.setSystemId(crm ? 2L : 1L);
        packageMapper.insertSelective(p);
        BusinessCustomer b = new BusinessCustomer();
        b.setCorpId("wwfl" + uid);
        b.setPkgIds(p.getId().toString());
        b.setIsDeleted(0);
        businessCustomerMapper.insertSelective(b);
        User user = new User();
        user.setBizId(b.getId());
        user.setCorpId(b.getCorpId());
        user.setName("Operator " + uid);
        userMapper.insertSelective(user);
        CurrentUserInfo info = new CurrentUserInfo();
        info.setId(user.getId());
        info.setBizId(b.getId());
        info.setCorpId(b.getCorpId());
        // Stores the login in Redis under the configured prefix, as the services read it.
        TestLogin.login(redisTemplate, prefix, info);
        return info;
    }

    FollowReqDto req(int type) {
        FollowReqDto req = new FollowReqDto();
        req.setType(type);
        req.setWeworkUserNum("wu" + uid);
        req.setContactId(contactId);
        // Overwritten by the logged-in user's.
        req.setBizId(-1L);
        req.setCorpId("other");
        return req;
    }

    List<FollowRecord> records() {
        FollowRecord probe = new FollowRecord();
        probe.setWeworkContactId(contactId);
        List<FollowRecord> list = followRecordMapper.select(probe);
        // Ascending id, so the last element is the newest record.
        list.sort((a, b) -> a.getId().compareTo(b.getId()));
        return list;
    }

    /** Saves and answers the content of the record it wrote, or null when it wrote none. */
    String save(FollowReqDto req, CurrentUserInfo user) {
        int before = records().size();
        followService.saveFollowRecord(req, user);
        List<FollowRecord> after = records();
        // A save writes at most one record.
        assertTrue(after.size() - before <= 1);
        return after.size() == before ? null : after.get(after.size() - 1).getContent();
    }

    FollowInfo remark(String remark) {
        FollowInfo info = new FollowInfo();
        info.setRemark(remark);
        return info;
    }

    @Test
    void followRecordIsSavedAsLastFollowAndPushed() {
        CurrentUserInfo user = login(true);
        FollowReqDto req = req(3);
        req.setFollowInfo(remark("called back"));
        followService.saveFollowRecord(req, user);

        FollowRecord record = records().get(0);
        // The follow label, then ": ", the remark and a newline.
        assertEquals("【跟进记录】: called back\n", record.getContent());
        assertEquals(user.getBizId(), record.getBizId());
        assertEquals(user.getCorpId(), record.getCorpId());
        assertEquals(user.getId(), record.getCreateBy());
        WeworkUserLastFollow probe = new WeworkUserLastFollow();
        probe.setContactId(contactId);
        // The last-follow row points at the record just written.
        assertEquals(record.getId(), lastFollowMapper.selectOne(probe).getFollowRecordId());
        String num = ccCustomerNumService.getCustomerNumByWeworkContactId(user.getBizId(), contactId, null);
        FollowReq pushed = (FollowReq) store.existing(user.getBizId(), num).getFollows().get(0);
        // The store keeps the raw remark as follow content and the rendered record as view
        // content; the user name comes from the User row.
        assertEquals("called back", pushed.getFollowContent());
        assertEquals(record.getContent(), pushed.getViewContent());
        assertEquals("Operator " + uid, pushed.getWeworkUserName());
        assertEquals(user.getId(), pushed.getUserId());
        // A CRM business marks the lead followed; the non-CRM business in the stage test does not.
        assertTrue(crmLeadsService.isFollowed(user.getBizId(), contactId));

        // A second record of the same member and customer becomes their last follow: still one row.
        req.setFollowInfo(remark("again"));
        followService.saveFollowRecord(req, user);
        assertEquals(2, records().size());
        // Still one last-follow row for this member and customer, now pointing at the newer
        // record.
        List<WeworkUserLastFollow> last = lastFollowMapper.select(probe);
        assertEquals(1, last.size());
        assertEquals(records().get(1).getId(), last.get(0).getFollowRecordId());
    }

    @Test
    void contactInfoAndTagChangesAreWrittenAndSameValuesWriteNothing() {
        CurrentUserInfo user = login(false);
        Area province = area("p" + uid, "广东省", null);
        // The city's parent code is the province's code, so the city renders with the province
        // name before it.
        Area city = area("c" + uid, "深圳市", province.getCode());
        CustomerBaseInfo base = new CustomerBaseInfo();
        // Changes rendered in this order: a new remark name, the region from province to province
        // plus city, a removed mobile, and gender 1 to 2.
        base.setNewRemarkName("Li Lei");
        base.setOldRegion(province.getCode());
        base.setNewRegion(city.getCode());
        base.setOldRemarkMobiles(Collections.singleton("13800000000"));
        base.setOldGender(1);
        base.setNewGender(2);
        FollowReqDto req = req(1);
        req.setCustomerBaseInfo(base);
        assertEquals("【客户名称】:新增\"Li Lei\"\n【地区】:广东省 -> 广东省深圳市\n【手机号】:删除\"13800000000\"\n【性别】:男 -> 女\n",
                save(req, user));

        // Nothing changed (an unknown gender code reads as unknown, like none): no record, no push.
        CustomerBaseInfo same = new CustomerBaseInfo();
        // The region is the same on both sides and the gender reads unknown both ways, so nothing
        // renders.
        same.setOldRegion(city.getCode());
        same.setNewRegion(city.getCode());
        same.setOldGender(3);
        req.setCustomerBaseInfo(same);
        assertNull(save(req, user));
        String num = ccCustomerNumService.getCustomerNumByWeworkContactId(user.getBizId(), contactId, null);
        // The store still holds only the follow from the first save.
        assertEquals(1, store.existing(user.getBizId(), num).getFollows().size());

        CustomerTagInfo tags = new CustomerTagInfo();
        // Old tag names joined by "/", then the arrow and the new names: a and b going to b gives
        // "a/b -> b".
        tags.setOldTags(Arrays.asList(tag("a"), tag("b")));
        tags.setNewTags(Collections.singletonList(tag("b")));
        req = req(4);
        req.setCustomerTagInfo(tags);
        assertEquals("a/b -> b\n", save(req, user));
        tags.setOldTags(tags.getNewTags());
        // With old and new tags equal, no record is written.
        assertNull(save(req, user));
        // A type with no content of its own writes nothing.
        assertNull(save(req(6), user));
    }

    @Test
    void stageAndTransferChanges() {
        CurrentUserInfo user = login(false);
        // Type 1 stage with value 10, and type 2 stage whose value is not shown.
        CustomerStage first = stage(user, 1, "初次接触", 10);
        CustomerStage lost = stage(user, 2, "流失", 0);
        CustomerStageReason reason = new CustomerStageReason();
        reason.setBizId(user.getBizId());
        reason.setStageId(lost.getId());
        reason.setReason("价格");
        reasonMapper.insertSelective(reason);
        CustomerStageInfo stageInfo = new CustomerStageInfo();
        stageInfo.setOldStageId(first.getId());
        stageInfo.setNewStageId(lost.getId());
        // The reason and remark are shown in brackets after the new stage's name.
        stageInfo.setNewStageReasonId(reason.getId());
        stageInfo.setNewRemark("贵");
        FollowReqDto req = req(2);
        req.setCustomerStageInfo(stageInfo);
        // A first-type stage shows its value; others their name, reason and remark.
        assertEquals("【客户阶段】:10 -> 流失（价格，备注：贵）\n", save(req, user));

        // A follow entry with a stage change and new tags carries both before its remark.
        FollowInfo follow = remark("visited");
        follow.setOldStageId(lost.getId());
        follow.setNewStageId(first.getId());
        follow.setNewTags(Collections.singletonList(tag("vip")));
        req = req(3);
        req.setFollowInfo(follow);
        // The stage line, then the added tag, then the follow label and remark.
        assertEquals("【客户阶段】:流失 -> 10\n新增\"vip\"\n【跟进记录】: visited\n", save(req, user));
        // The customer centre reads the change back from the record's params.
        String num = ccCustomerNumService.getCustomerNumByWeworkContactId(user.getBizId(), contactId, null);
        List<Object> follows = store.existing(user.getBizId(), num).getFollows();
        // The newest pushed follow carries the structured change as JSON content.
        JsonContentDto pushed = ((FollowReq) follows.get(follows.size() - 1)).getJsonContent();
        assertEquals("初次接触", pushed.getStageInfo().getNewStage().getStageName());
        assertEquals("vip", pushed.getTagInfo().getNewTag().get(0).getTagName());
        assertEquals("visited", pushed.getFollowInfo().getRemark());
        assertFalse(crmLeadsService.isFollowed(user.getBizId(), contactId));

        AllocateInfo allocate = new AllocateInfo();
        // Members are found by num; the record shows their names.
        allocate.setHandoverUserId(member(user, "张三").getNum());
        allocate.setTakeoverUserId(member(user, "李四").getNum());
        req = req(5);
        req.setAllocateInfo(allocate);
        // The transfer text has no trailing newline, unlike the other types.
        assertEquals("由「张三」转交给「李四」", save(req, user));
    }

    @Test
    void appointmentBecomesNoticeOfCurrentUser() {
        CurrentUserInfo user = login(false);
        String num = ccCustomerNumService.getCustomerNumByWeworkContactId(user.getBizId(), contactId, null);
        // Cut to whole seconds (divide by 1000, multiply back) so the exact getTime comparison
        // holds, then set one day ahead (86,400,000 ms).
        Date time = new Date(System.currentTimeMillis() / 1000 * 1000 + 86_400_000L);
        FollowInfo follow = remark("call tomorrow");
        follow.setAppointmentTime(time);
        FollowReqDto req = req(3);
        req.setFollowInfo(follow);
        // The customer number is set so the notice can be found by it.
        req.setCustomerNum(num);
        followService.saveFollowRecord(req, user);

        Notice probe = new Notice();
        probe.setCustomerNum(num);
        probe.setBizId(user.getBizId());
        Notice notice = noticeMapper.selectOne(probe);
        // The notice goes to the saving user, with the CRM appointment type and the contact id in
        // its params.
        assertEquals(user.getId(), notice.getReceiveUserId());
        assertEquals(NoticeType.CRM_APPOINTMENT.getType(), notice.getType());
        assertEquals(time.getTime(), notice.getNoticeTime().getTime());
        assertTrue(notice.getParam().contains(contactId));
    }

    Area area(String code, String name, String parent) {
        Area a = new Area();
        a.setCode(code);
        a.setName(name);
        a.setParentCode(parent);
        areaMapper.insert(a);
        return a;
    }

    CorpTagDto tag(String name) {
        CorpTagDto t = new CorpTagDto();
        t.setTagId("et" + name);
        t.setTagName(name);
        return t;
    }

    CustomerStage stage(CurrentUserInfo user, int type, String name, int value) {
        CustomerStage s = new CustomerStage();
        s.setBizId(user.getBizId());
        s.setType(type);
        s.setStageName(name);
        s.setStageValue(String.valueOf(value));
        stageMapper.insertSelective(s);
        return s;
    }

    WeworkUser member(CurrentUserInfo user, String name) {
        WeworkUser u = new WeworkUser();
        u.setCorpId(user.getCorpId());
        u.setWeworkUserId(name + uid);
        // The num comes from a full random UUID, so two members made in one test differ.
        u.setNum("wn" + UUID.randomUUID().toString().replace("-", ""));
        u.setName(name);
        u.setIsDeleted(0);
        weworkUserMapper.insertSelective(u);
        return u;
    }
}
