/*
 * Runs MarketingMaterialService against the database of the Spring Boot context started from Main,
 * using the business, members, user and applet set up by AppletMaterialTestSupport and its
 * superclass. add creates a material through the service, looks it up by title and puts it on the
 * shelf. reader inserts a reader of a material, and qrcode asks the service for the code shown to
 * that reader. Several tests change inherited state, such as the logged-in info's business or the
 * user's wework user id, before calling the service, so later calls see the changed state. await
 * polls for values that are only asserted after repeated reads.
 */
package com.syrizo.scrm.material.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.ad.common.req.alloc.CreateAllocCacheReq;
import cn.mirevo.ad.common.service.WeworkAllocService;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.CrmLeadsTagService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.req.marketingmaterial.GetAllocQrcodeReq;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.applet.dto.resp.marketingmaterial.GetAllocQrcodeResp;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.applet.entity.AppletConfig;
import com.syrizo.scrm.dal.applet.entity.AppletContactInfo;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingAddFriendConfig;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialUserInfo;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannel;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannelStaff;
import com.syrizo.scrm.dal.applet.mapper.AppletConfigMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletContactInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingAddFriendConfigMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialTagMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialUserInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelStaffMapper;
import com.syrizo.scrm.dal.qyqrcodetask.entity.QyQrcodeSubTask;
import com.syrizo.scrm.dal.qyqrcodetask.mapper.QyQrcodeSubTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.enums.IntoGroupStatusEnum;
import com.syrizo.scrm.lockcustomer.dto.LockCustomerReqDto;
import com.syrizo.scrm.lockcustomer.service.LockCustomerService;
import com.syrizo.scrm.material.dto.req.AppletMaterialAddReq;
import com.syrizo.scrm.material.dto.req.AppletMaterialDetailReq;
import com.syrizo.scrm.material.dto.req.AppletMaterialListReq;
import com.syrizo.scrm.material.dto.req.AppletMaterialModReq;
import com.syrizo.scrm.material.dto.req.AppletMaterialModStatusReq;
import com.syrizo.scrm.material.dto.req.GroupFileDto;
import com.syrizo.scrm.material.dto.req.MaterialGroupDto;
import com.syrizo.scrm.material.dto.resp.AppletMaterialDetailResp;
import com.syrizo.scrm.material.dto.resp.AppletMaterialListResp;
import com.syrizo.scrm.material.service.MarketingMaterialService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Marketing materials of a business: kept with tags, backup members, groups and files; the QR code a reader of the applet is given. */
@SpringBootTest(classes = Main.class)
class MarketingMaterialServiceImplTest extends AppletMaterialTestSupport {
    @Autowired MarketingMaterialService service;
    @Autowired AppletMarketingMaterialTagMapper tagMapper;
    @Autowired AppletMarketingMaterialUserInfoMapper userInfoMapper;
    @Autowired AppletSpreadChannelMapper spreadChannelMapper;
    @Autowired AppletSpreadChannelStaffMapper staffMapper;
    @Autowired AppletContactInfoMapper contactInfoMapper;
    @Autowired WeworkAllocService allocService;
    @Autowired WeworkChatRoomMapper roomMapper;
    @Autowired WeworkChatRoomRelationMapper roomRelationMapper;
    @Autowired CrmLeadsTagService leadsTagService;
    @Autowired CrmLeadsService leadsService;
    @Autowired LockCustomerService lockCustomerService;
    @Autowired AppletConfigMapper appletConfigMapper;
    @Autowired AppletMarketingAddFriendConfigMapper addFriendConfigMapper;
    @Autowired QyQrcodeSubTaskMapper subTaskMapper;

    static MaterialGroupDto group(String name, String... files) {
        MaterialGroupDto g = new MaterialGroupDto();
        g.setGroupName(name);
        g.setSort(1);
        g.setGroupFiles(Arrays.stream(files).map(f -> {
            GroupFileDto d = new GroupFileDto();
            d.setFileName(f);
            d.setFileUrl("http://oss/" + f);
            d.setSort(1);
            return d;
        }).collect(Collectors.toList()));
        return g;
    }

    <T extends AppletMaterialAddReq> T fill(T req, String title, int qrcodeConfig) {
        // Sets the fields that add and mod share, so both request types pass the same checks. Area
        // code "1", auth config 1 and group config 1 are fixed here, while title and qrcodeConfig
        // vary per test.
        req.setAreaCode("1");
        req.setTitle(title);
        req.setPicUrl("http://oss/pic.png");
        req.setAuthConfig(1);
        req.setQrcodeConfig(qrcodeConfig);
        req.setGroupConfig(1);
        return req;
    }

    /**
     * Backup members come from the varargs. Two tags are derived from the title, so the tags of
     * different materials differ. There are two groups holding three files in all.
     */
    AppletMarketingMaterial add(String title, int qrcodeConfig, String... backup) {
        AppletMaterialAddReq req = fill(new AppletMaterialAddReq(), title, qrcodeConfig);
        req.setWeworkUserNums(Sets.newHashSet(backup));
        req.setTagIds(Sets.newHashSet("t1" + title, "t2" + title));
        req.setGroupDtos(Arrays.asList(group("g1", "a.pdf", "b.pdf"), group("g2", "c.pdf")));
        service.add(req);
        // add returns nothing usable here, so the new material is found again by its title through
        // list. Titles are built with uid(), so get(0) is taken to be this material.
        AppletMaterialListReq list = new AppletMaterialListReq();
        list.setTitle(title);
        list.setPageDto(new PageDto());
        AppletMaterialModStatusReq shelve = new AppletMaterialModStatusReq();
        shelve.setId(service.list(list).get(0).getId());
        // Status 1 shelves the material. The qrcode tests rely on it being shelved.
        shelve.setStatus(1);
        service.modStatus(shelve);
        // The id from the list response is passed to selectByNum, so the list exposes the
        // material's num as its id.
        return materialMapper.selectByNum(shelve.getId());
    }

    @Test
    void addListDetailModAndShelve() {
        String title = "mm" + uid();
        AppletMarketingMaterial m = add(title, 1, me.getNum());
        AppletMaterialListReq list = new AppletMaterialListReq();
        list.setTitle(title);
        list.setPageDto(new PageDto());
        List<AppletMaterialListResp> rows = service.list(list);
        assertEquals(1, rows.size());
        // The area name is resolved from the area code "1" that fill sets.
        assertEquals("全国", rows.get(0).getAreaName());
        // list writes the total row count into the PageDto it was given, not only into the
        // returned rows.
        assertEquals(1, list.getPageDto().getCount());

        AppletMaterialDetailReq dr = new AppletMaterialDetailReq();
        dr.setId(m.getNum());
        AppletMaterialDetailResp d = service.detail(dr);
        assertEquals(title, d.getTitle());
        // Backup members come back in the detail keyed by the member's num.
        assertEquals(me.getNum(), d.getWeworkUserDtos().get(0).getId());
        assertEquals(Sets.newHashSet("g1", "g2"), d.getGroupDtos().stream().map(MaterialGroupDto::getGroupName).collect(Collectors.toSet()));
        // Two files in g1 plus one in g2 make 3.
        assertEquals(3, d.getGroupDtos().stream().mapToInt(g -> g.getGroupFiles().size()).sum());

        // edit: one tag kept, one added; no groups any more, one file; alloc mode drops the backup members
        AppletMaterialModReq mod = fill(new AppletMaterialModReq(), title + "x", 0);
        // Same material addressed by num. qrcodeConfig becomes 0 and no backup members are set on
        // this request.
        mod.setId(m.getNum());
        // t1 is kept, t2 is left out and t3 is new. The assertion below compares the whole stored
        // set, so it also proves that t2 was removed.
        mod.setTagIds(Sets.newHashSet("t1" + title, "t3"));
        mod.setGroupConfig(0);
        // The group name is null because groupConfig is 0. The single file must still come back as
        // the only group.
        mod.setGroupDtos(Collections.singletonList(group(null, "z.pdf")));
        service.mod(mod);
        assertEquals(Sets.newHashSet("t1" + title, "t3"), tagMapper.selectTagIdsByBizIdAndMaterialId(biz.getId(), m.getId()));
        d = service.detail(dr);
        assertEquals(title + "x", d.getTitle());
        assertNull(d.getWeworkUserDtos());
        assertEquals("z.pdf", d.getGroupDtos().get(0).getGroupFiles().get(0).getFileName());
        assertEquals(1, d.getGroupDtos().size());

        AppletMaterialModStatusReq st = new AppletMaterialModStatusReq();
        st.setId(m.getNum());
        st.setStatus(0);
        // Status 0 takes the material off the shelf. Only the stored status is checked afterwards.
        service.modStatus(st);
        assertEquals(0, materialMapper.selectByNum(m.getNum()).getStatus());
    }

    @Test
    void rulesOfAddAndDetail() {
        // The request has no backup members and uses qrcodeConfig 1, which is the first rule
        // checked.
        AppletMaterialAddReq req = fill(new AppletMaterialAddReq(), "r" + uid(), 1);
        assertThrows(IllegalArgumentException.class, () -> service.add(req)); // staff-code mode needs backup members
        // With mode 2 the backup-member rule no longer applies, so the missing area code is what
        // fails the second call.
        req.setQrcodeConfig(2);
        req.setAreaCode(null);
        assertThrows(IllegalArgumentException.class, () -> service.add(req)); // the area is shown by default
        AppletMarketingMaterial m = add("r" + uid(), 2);
        // info is the logged-in user shared with the superclass. Moving it to business id + 1
        // after the material exists makes that material belong to another business from the
        // service's point of view.
        info.setBizId(biz.getId() + 1);
        LoginUtils.setCurrentUser(info);
        AppletMaterialDetailReq dr = new AppletMaterialDetailReq();
        dr.setId(m.getNum());
        assertThrows(BusinessException.class, () -> service.detail(dr)); // another business's material
    }

    @Test
    void anotherBusinessCannotChangeTheStatus() {
        // Inserted directly with status 1, so the final assertion can show the refused call wrote
        // nothing.
        AppletMarketingMaterial m = material("s" + uid(), 2);
        info.setBizId(biz.getId() + 1);
        LoginUtils.setCurrentUser(info);
        AppletMaterialModStatusReq st = new AppletMaterialModStatusReq();
        st.setId(m.getNum());
        st.setStatus(0);
        assertThrows(BusinessException.class, () -> service.modStatus(st));
        assertEquals(1, materialMapper.selectByNum(m.getNum()).getStatus());
    }

    /**
     * A reader row ties an openId to the material's num. getAllocQrcode answers with a null URL
     * for an openId that has no such row, as allocQrcodeOfBackupMemberThenSameMember shows.
     */
    AppletMarketingMaterialUserInfo reader(AppletMarketingMaterial m, String openId) {
        AppletMarketingMaterialUserInfo u = new AppletMarketingMaterialUserInfo();
        u.setBizId(biz.getId());
        u.setNum("ui" + uid());
        u.setMaterialNum(m.getNum());
        u.setOpenId(openId);
        u.setIsDeleted(0);
        userInfoMapper.insertSelective(u);
        return u;
    }

    GetAllocQrcodeResp qrcode(AppletMarketingMaterial m, String openId, String channelNum) {
        GetAllocQrcodeReq req = new GetAllocQrcodeReq();
        // The app id differs from the applet's app id. The only test that needs the real one,
        // allocQrcodeOfTheSpreadingStaffMember, builds its own request.
        req.setAppId("wxapp" + uid());
        req.setOpenId(openId);
        req.setMaterialId(m.getNum());
        req.setSpreadChannelId(channelNum);
        return service.getAllocQrcode(req);
    }

    static <T> T await(Supplier<T> s) throws InterruptedException {
        // Up to 50 polls, 100 ms apart, which is about five seconds. The final get is returned
        // even if it is still null, so a value that never appears fails the caller's assertion
        // instead of hanging.
        for (int i = 0; i < 50 && s.get() == null; i++) {
            Thread.sleep(100);
        }
        return s.get();
    }

    @Test
    void allocQrcodeOfBackupMemberThenSameMember() throws Exception {
        // The member's mobile is what the response reports as first.getMobile().
        me.setMobile("13800000001");
        weworkUserMapper.updateByPrimaryKeySelective(me);
        // Links the operator user to the member me. Leads created for the reader are then bound to
        // this user's id.
        user.setWeworkUserNum(me.getNum());
        userMapper.updateByPrimaryKeySelective(user);
        // qrcodeConfig 1 with me as the only backup member, so the code can only be me's.
        AppletMarketingMaterial m = add("q" + uid(), 1, me.getNum());
        WeworkContact friend = contact("friend");
        friend.setUnionid("un" + uid());
        weworkContactMapper.updateByPrimaryKeySelective(friend);
        // Makes the reader's future contact already a friend of me. This is why isAddFriend is
        // expected to become 1.
        relate(me, friend, new Date());
        AppletMarketingMaterialUserInfo u = reader(m, "op" + uid());
        u.setUnionId(friend.getUnionid());
        userInfoMapper.updateByPrimaryKeySelective(u);
        // Contact info links the reader's openId and unionid to a phone. The leads lookup below
        // finds the lead by this phone.
        AppletContactInfo ci = new AppletContactInfo();
        ci.setUnionId(friend.getUnionid());
        ci.setBizId(biz.getId());
        ci.setNum("ci" + uid());
        ci.setOpenId(u.getOpenId());
        // "137" plus the first eight characters of uid(), with the letters a to f turned into 1.
        // This gives an 11-character number made of digits as long as uid() yields hex characters.
        ci.setPhone("137" + uid().substring(0, 8).replaceAll("[a-f]", "1"));
        ci.setIsDeleted(0);
        contactInfoMapper.insertSelective(ci);
        GetAllocQrcodeResp first = qrcode(m, u.getOpenId(), null);
        assertTrue(first.getUrl().contains("user=" + me.getNum()));
        assertEquals("13800000001", first.getMobile());
        // The reader row gets the member's num, the add-friend flag and the lead. These are read
        // through await, so they are allowed to appear only after getAllocQrcode has returned.
        String kept = await(() -> userInfoMapper.selectByPrimaryKey(u.getId()).getWeworkUserId());
        assertEquals(me.getNum(), kept);
        assertEquals(1, await(() -> userInfoMapper.selectByPrimaryKey(u.getId()).getIsAddFriend())); // already the member's friend
        CrmLeadsInfoReq leads = new CrmLeadsInfoReq();
        leads.setCorpId(corpId);
        leads.setMobiles(Collections.singletonList(ci.getPhone()));
        assertEquals(user.getId(), await(() -> leadsService.getLeadsList(leads).stream().findFirst().orElse(null)).getBindingUserId());
        // A second request from the same reader gets the same URL as the first.
        assertEquals(first.getUrl(), qrcode(m, u.getOpenId(), null).getUrl());
        assertNull(qrcode(m, "unknown" + uid(), null).getUrl()); // a reader the material never saw
    }

    @Test
    void lockedCustomerGetsTheHoldersCode() {
        // The holder's own QR code URL is expected as the answer, instead of any code from the
        // material's members.
        me.setQrCode("http://qr/me");
        weworkUserMapper.updateByPrimaryKeySelective(me);
        WeworkContact c = contact("locked");
        relate(me, c, new Date());
        LockCustomerReqDto lock = new LockCustomerReqDto();
        lock.setState(1);
        lock.setAddRule(0);
        lock.setOrderState(0);
        lock.setOrderRule(0);
        lock.setWeworkDepIds(Collections.emptyList());
        lock.setWeworkUserIds(Collections.singletonList(me.getNum()));
        // Turns on customer locking for me only, while c is already me's contact.
        lockCustomerService.lockCustomerSetting(lock);
        AppletMarketingMaterial m = add("k" + uid(), 1, other.getNum());
        AppletMarketingMaterialUserInfo u = reader(m, "ok" + uid());
        AppletContactInfo ci = new AppletContactInfo();
        ci.setBizId(biz.getId());
        ci.setNum("ci" + uid());
        ci.setOpenId(u.getOpenId());
        // The reader is tied to the locked contact through contactId rather than unionid.
        ci.setContactId(c.getContactId());
        ci.setIsDeleted(0);
        contactInfoMapper.insertSelective(ci);
        assertEquals("http://qr/me", qrcode(m, u.getOpenId(), null).getUrl());
        // Read without await: in this test the flag is already set when getAllocQrcode returns.
        assertEquals(1, userInfoMapper.selectByPrimaryKey(u.getId()).getIsAddFriend());
    }

    /** A spread code of the material whose allocation rule has these members. */
    AppletSpreadChannel ruleChannel(AppletMarketingMaterial m, Map<String, String> members) {
        // Registers an allocation rule named "rule" plus the material's num, whose members map
        // member num to display name. It then creates a cache for that rule. The spread channel
        // row stores both the rule id and the returned cache id, and getAllocQrcode reads them
        // when a request names this channel's num.
        allocService.putRule(biz.getId(), "rule" + m.getNum(), members);
        CreateAllocCacheReq cr = new CreateAllocCacheReq();
        cr.setBizId(biz.getId());
        cr.setAllocRuleNum("rule" + m.getNum());
        cr.setBusinessType(1);
        AppletSpreadChannel c = new AppletSpreadChannel();
        c.setBizId(biz.getId());
        c.setMaterialId(m.getId());
        c.setNum("sc" + uid());
        c.setChannelId("ch" + uid());
        c.setAllocRuleId("rule" + m.getNum());
        c.setAllocRuleCacheId(allocService.createAllocCache(cr).getAllocCacheId());
        c.setIsDeleted(0);
        spreadChannelMapper.insertSelective(c);
        return c;
    }

    @Test
    void allocQrcodeByRuleOfSpreadChannelAndNoneWhenHidden() throws Exception {
        // qrcodeConfig 0 with no backup members, so the code can only come from the channel's
        // rule.
        AppletMarketingMaterial m = add("a" + uid(), 0);
        AppletSpreadChannel c = ruleChannel(m, ImmutableMap.of(me.getNum(), "me", other.getNum(), "other"));
        AppletMarketingAddFriendConfig cfg = new AppletMarketingAddFriendConfig();
        cfg.setBizId(biz.getId());
        cfg.setMaterialId(m.getId());
        cfg.setChannelId(c.getChannelId());
        // Tag ids are stored as a JSON list of id and name. The assertion below expects only the
        // id "t1" to reach the sub-task.
        cfg.setTagIds("[{\"id\":\"t1\",\"name\":\"vip\"}]");
        cfg.setAddFriendRemark("from material");
        addFriendConfigMapper.insertSelective(cfg);
        QyQrcodeSubTask task = new QyQrcodeSubTask(); // the member's code for the channel, as WeChat Work holds it
        task.setCorpId(corpId);
        // The sub-task's state is taken from me's code for this channel. The service can then find
        // this task when it hands out me's code and copy the add-friend settings onto it.
        task.setState(allocService.getQrcodeByWeworkUserNum(biz.getId(), me.getNum(), false, 1, c.getChannelId()).getState());
        task.setIsDeleted(0);
        subTaskMapper.insertSelective(task);
        GetAllocQrcodeResp a = qrcode(m, reader(m, "o1" + uid()).getOpenId(), c.getNum());
        // tagIds and the remark are polled, because the service may set them after answering.
        assertEquals("t1", await(() -> subTaskMapper.selectByPrimaryKey(task.getId()).getTagIds())); // its add-friend settings follow
        assertEquals("from material", await(() -> subTaskMapper.selectByPrimaryKey(task.getId()).getAddFriendRemark()));
        GetAllocQrcodeResp b = qrcode(m, reader(m, "o2" + uid()).getOpenId(), c.getNum());
        // Two readers are compared as a set, so the test does not depend on which member the rule
        // hands out first. It only requires that both members were used.
        assertEquals(Sets.newHashSet("me", "other"), Sets.newHashSet(a.getName(), b.getName()));

        // qrcodeConfig 2 leaves rule mode. The same title keeps the list checks of add valid.
        AppletMaterialModReq mod = fill(new AppletMaterialModReq(), m.getTitle(), 2);
        mod.setId(m.getNum());
        service.mod(mod); // leaving alloc mode clears the codes' rule and releases its cache
        // The cache id stored on the channel row becomes empty, not null.
        assertEquals("", spreadChannelMapper.queryByNum(c.getNum()).getAllocRuleCacheId());
        // c still holds the old cache id in memory. The lambda yields "" once that cache no longer
        // answers and null while it still does, so await keeps polling until release. If the cache
        // still answers after about five seconds, await returns null and the assertion fails.
        assertEquals("", await(() -> allocService.getQrcodeByCacheNum(c.getAllocRuleCacheId(), false, "x") == null ? "" : null));
        // With no rule left and mode 2, even a new reader gets no URL.
        assertNull(qrcode(m, reader(m, "o3" + uid()).getOpenId(), c.getNum()).getUrl());
    }

    @Test
    void allocQrcodeOfTheSpreadingStaffMember() {
        WeworkUser third = member("third");
        // The only backup member is third. The last request shows the fallback to it.
        AppletMarketingMaterial m = add("p" + uid(), 1, third.getNum());
        // other comes first in the rule, so a rule-driven answer is expected to give "other" while
        // the staff-driven default gives "me".
        AppletSpreadChannel c = ruleChannel(m, ImmutableMap.of(other.getNum(), "other", me.getNum(), "me"));
        AppletSpreadChannelStaff s = new AppletSpreadChannelStaff();
        s.setBizId(biz.getId());
        s.setMaterialId(m.getId());
        s.setSpreadChannelId(c.getId());
        s.setNum("ss" + uid());
        // The spreading staff is the operator user, whose wework user id (from the superclass)
        // links it to me.
        s.setUserId(user.getNum());
        s.setStaffType(1);
        s.setIsDeleted(0);
        staffMapper.insertSelective(s);
        GetAllocQrcodeReq req = new GetAllocQrcodeReq();
        // The applet's real app id, unlike the qrcode helper. The display setting below is stored
        // per business, and the request must find it.
        req.setAppId(applet.getAppId());
        req.setOpenId(reader(m, "os" + uid()).getOpenId());
        req.setMaterialId(m.getNum());
        // The request names the spreading staff member instead of a spread channel.
        req.setSpreadChannelStaffId(s.getNum());
        assertEquals("me", service.getAllocQrcode(req).getName()); // the spreading member is in the rule: by default its code
        AppletConfig display = new AppletConfig();
        display.setBizId(biz.getId());
        display.setType(2);
        // Applet config of type 2 with globalQrcodeConfig 2, read by the service on the next
        // request.
        display.setContent("{\"globalQrcodeConfig\":2}");
        display.setIsDeleted(0);
        appletConfigMapper.insertSelective(display);
        // A fresh reader for each request, since a reader who already has a code is given the same
        // one again, as allocQrcodeOfBackupMemberThenSameMember shows.
        req.setOpenId(reader(m, "os" + uid()).getOpenId());
        assertEquals("other", service.getAllocQrcode(req).getName()); // set to follow the rule: the rule's turn
        // An empty wework user id leaves the spreading staff with no member, so neither the
        // staff's code nor a match in the rule is possible.
        user.setWeworkUserId("");
        userMapper.updateByPrimaryKeySelective(user);
        req.setOpenId(reader(m, "os" + uid()).getOpenId());
        assertTrue(service.getAllocQrcode(req).getUrl().contains("user=" + third.getNum())); // no member: the backup one
    }

    @Test
    void intoGroupStatusFollowsOwnerBeingMember() {
        AppletContactInfo ci = new AppletContactInfo();
        ci.setBizId(biz.getId());
        ci.setNum("ci" + uid());
        ci.setContactId("wm" + uid());
        ci.setOpenId("op" + uid());
        ci.setIntoGroupStatus(0);
        ci.setIsDeleted(0);
        contactInfoMapper.insertSelective(ci);
        // The event comes from a user id that is not one of the business's members, so the status
        // stays 0.
        service.updateIntoGroupStatus(biz.getId(), corpId, ci.getContactId(), IntoGroupStatusEnum.JOIN_GROUP, "stranger");
        assertEquals(0, contactInfoMapper.selectByPrimaryKey(ci.getId()).getIntoGroupStatus());
        // Joining a group through a member sets status 1. Quitting through a member then sets 2.
        service.updateIntoGroupStatus(biz.getId(), corpId, ci.getContactId(), IntoGroupStatusEnum.JOIN_GROUP, me.getWeworkUserId());
        assertEquals(1, contactInfoMapper.selectByPrimaryKey(ci.getId()).getIntoGroupStatus());
        service.updateIntoGroupStatus(biz.getId(), corpId, ci.getContactId(), IntoGroupStatusEnum.QUIT_GROUP, me.getWeworkUserId());
        assertEquals(2, contactInfoMapper.selectByPrimaryKey(ci.getId()).getIntoGroupStatus());
        // A room owned by me with the contact as a member. updateIntoGroupStatusByContactId finds
        // it and restores status 1.
        WeworkChatRoom room = new WeworkChatRoom();
        room.setBizId(biz.getId());
        room.setCorpId(corpId);
        room.setWeworkRoomId("wr" + uid());
        room.setOwner(me.getWeworkUserId());
        roomMapper.insertSelective(room);
        WeworkChatRoomRelation in = new WeworkChatRoomRelation();
        in.setBizId(biz.getId());
        in.setCorpId(corpId);
        in.setWeworkRoomId(room.getWeworkRoomId());
        in.setMemberId(ci.getContactId());
        in.setIsDeleted(0);
        roomRelationMapper.insertSelective(in);
        service.updateIntoGroupStatusByContactId(biz.getId(), corpId, ci.getContactId());
        assertEquals(1, contactInfoMapper.selectByPrimaryKey(ci.getId()).getIntoGroupStatus());
        // Quitting through an unknown user does not clear the status while the contact is still in
        // me's room.
        service.updateIntoGroupStatus(biz.getId(), corpId, ci.getContactId(), IntoGroupStatusEnum.QUIT_GROUP, "x");
        assertEquals(1, contactInfoMapper.selectByPrimaryKey(ci.getId()).getIntoGroupStatus()); // still in a member's group
    }

    @Test
    void mobileBindsOnlyAContactWithoutOne() {
        WeworkContact c = contact("c");
        WeworkContact c2 = contact("c2");
        // "136" plus the last eight or fewer decimal digits of nanoTime, which is meant to differ
        // between runs.
        String mobile = "136" + System.nanoTime() % 100_000_000L;
        // The first bind stores the mobile against c's customer num.
        service.bindMobileAndContactId(biz.getId(), mobile, c.getContactId(), c.getCustomerNum());
        assertEquals(c.getCustomerNum(), ccCustomerNumService.getCustomerNumByMobile(biz.getId(), mobile));
        // Binding the same mobile to c2 does not move it. The mobile stays with c's customer num.
        service.bindMobileAndContactId(biz.getId(), mobile, c2.getContactId(), c2.getCustomerNum());
        assertEquals(c.getCustomerNum(), ccCustomerNumService.getCustomerNumByMobile(biz.getId(), mobile));
    }

    @Test
    void materialTagsGoToTheReadersMobile() {
        String title = "t" + uid();
        // qrcodeConfig 2 needs no backup members. Its tags are t1 and t2 followed by the title.
        AppletMarketingMaterial m = add(title, 2);
        String mobile = "139" + uid().substring(0, 8);
        // Copies the material's tags onto the tags kept for the mobile. The assertion reads them
        // back by business and mobile.
        service.addTagWhenGetMaterialDetailByUserAuthorised(biz.getId(), m.getNum(), mobile);
        assertEquals(Sets.newHashSet("t1" + title, "t2" + title), leadsTagService.mobileTags(biz.getId(), mobile));
        // An empty mobile is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.addTagWhenGetMaterialDetailByUserAuthorised(biz.getId(), m.getNum(), ""));
    }
}
