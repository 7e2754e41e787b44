/*
 * Checks what happens when a customer is added through an ad code, on two paths. The first test
 * sends a real add event through the friend event handler. The second calls the service directly
 * on a reply context it fills by hand. material() and scanned() first store a tagged material and
 * an applet user who scanned the code with the same state. The tests then read back the ad-card
 * service's reports, the user-info friend flag, the applet contact's link and the customer's
 * remote tags.
 */
package com.syrizo.scrm.event.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.mirevo.ad.common.req.AddFriendSuccReq;
import cn.mirevo.ad.common.service.MSWeworkCardDetailService;
import cn.mirevo.wework.sdk.callback.corp.external.AddExternalContact;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.applet.entity.AppletContactInfo;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialTag;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialUserInfo;
import com.syrizo.scrm.dal.applet.mapper.AppletContactInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialTagMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialUserInfoMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.handler.FriendEventHandler;
import com.syrizo.scrm.event.service.AddContactCallbackAdService;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** A customer added through an ad card's code: reported to the ad service and linked to the applet user who scanned it. */
@SpringBootTest(classes = Main.class)
class AddContactCallbackAdServiceImpTest extends EventTestSupport {
    @Autowired FriendEventHandler friendHandler;
    @Autowired AddContactCallbackAdService service;
    /**
     * The tests read this bean back through reports() and pick out their own contact, so they
     * expect it to keep every add-friend report it was sent.
     */
    @Autowired MSWeworkCardDetailService cardService;
    @Autowired AppletMarketingMaterialMapper materialMapper;
    @Autowired AppletMarketingMaterialTagMapper materialTagMapper;
    @Autowired AppletMarketingMaterialUserInfoMapper userInfoMapper;
    @Autowired AppletContactInfoMapper contactInfoMapper;

    /** A marketing material carrying the tag; answers its num. */
    String material(String tagId) {
        AppletMarketingMaterial m = new AppletMarketingMaterial();
        // The num is made unique with uid() and is returned to the caller, which passes it to
        // scanned() as the user's materialNum; that is how a scan is tied to this material and its
        // tag.
        m.setNum("mm" + uid());
        m.setBizId(biz.getId());
        m.setTitle("material");
        materialMapper.insertSelective(m);
        AppletMarketingMaterialTag t = new AppletMarketingMaterialTag();
        t.setBizId(biz.getId());
        // m.getId() is only set after insertSelective above, so the material must be inserted
        // before the tag row that points at it.
        t.setMaterialId(m.getId());
        t.setTagId(tagId);
        t.setIsDeleted(0);
        materialTagMapper.insertSelective(t);
        return m.getNum();
    }

    /** An applet user who scanned the material's code (state) and is not yet a friend; with its applet contact row. */
    AppletMarketingMaterialUserInfo scanned(String state, String materialNum, String unionId, String openId) {
        AppletMarketingMaterialUserInfo u = new AppletMarketingMaterialUserInfo();
        u.setBizId(biz.getId());
        u.setQrcodeState(state);
        u.setMaterialNum(materialNum);
        u.setUnionId(unionId);
        u.setOpenId(openId);
        // Starting at 0 lets the tests show that the add turned it to 1, or that it stayed 0 for a
        // scan that was not linked.
        u.setIsAddFriend(0);
        u.setIsDeleted(0);
        userInfoMapper.insertSelective(u);
        AppletContactInfo c = new AppletContactInfo();
        c.setBizId(biz.getId());
        c.setUnionId(unionId);
        c.setOpenId(openId);
        c.setIsDeleted(0);
        // The applet contact row starts with no contact id or nickname; appletContact() later
        // finds it by openId to see whether the add filled them in.
        contactInfoMapper.insertSelective(c);
        return u;
    }

    AppletContactInfo appletContact(String openId) {
        return contactInfoMapper.queryContactInfo(biz.getId(), openId);
    }

    @Test
    void anAdCodeAddIsReportedAndLinksTheAppletUserWithTheMaterialsTags() {
        // t.get(0) is the tag put on the material; the last assertion compares the contact's
        // remote tags with the whole list t.
        List<String> t = tags("Material" + uid(), "read");
        WeworkContact c = contact("Li Lei");
        c.setUnionid("un" + uid());
        // The union id is saved on the contact and also given to scanned(), so the report's
        // unionId and the scanned row share one value.
        weworkContactMapper.updateByPrimaryKeySelective(c);
        // The same state goes on the user-info row and into the event, which is how the add is
        // matched to the scan.
        String state = "AD_" + uid();
        AppletMarketingMaterialUserInfo u = scanned(state, material(t.get(0)), c.getUnionid(), "op" + uid());

        // event() clears the thread's reply context first, so flags left by an earlier test cannot
        // steer this add.
        event("change_external_contact");
        AddExternalContact e = new AddExternalContact();
        e.setUserId(me.getWeworkUserId());
        e.setExternalUserId(c.getContactId());
        e.setState(state);
        e.setCreateTime(System.currentTimeMillis() / 1000);
        // Both handler steps run in this order, init before the add, as in the other add tests
        // here.
        friendHandler.onAddExternalInit(e);
        friendHandler.onAddExternalContact(e);

        // The card service may hold reports from other tests, so only this contact's reports are
        // counted.
        List<AddFriendSuccReq> reports = cardService.reports().stream()
                .filter(r -> c.getContactId().equals(r.getContactId())).collect(Collectors.toList());
        assertEquals(1, reports.size());
        assertEquals(Arrays.asList(corpId, state, c.getUnionid(), "Li Lei", me.getNum(), "me"), Arrays.asList(reports.get(0).getCorpId(),
                reports.get(0).getState(), reports.get(0).getUnionId(), reports.get(0).getNickName(),
                reports.get(0).getWeworkUserNum(), reports.get(0).getWeworkUserName()));
        assertEquals(1, userInfoMapper.selectByPrimaryKey(u.getId()).getIsAddFriend());
        assertEquals(c.getContactId(), appletContact(u.getOpenId()).getContactId());
        assertEquals("Li Lei", appletContact(u.getOpenId()).getNickName());
        assertEquals(t, remoteTags(me, c));
    }

    @Test
    void withoutAUnionIdOnlyTheLastScanOfTheCodeIsLinkedButEveryScannedMaterialTags() {
        // Two tags, each put on a different material that both scans below share the state of.
        List<String> t = tags("Material" + uid(), "a", "b");
        WeworkContact c = contact("Han Meimei");
        String state = "AD_" + uid();
        // Neither scan has a union id, so only the shared state and the openId tell them apart.
        AppletMarketingMaterialUserInfo first = scanned(state, material(t.get(0)), null, "op" + uid());
        AppletMarketingMaterialUserInfo last = scanned(state, material(t.get(1)), null, "op" + uid());

        ReplyContext ctx = event("change_external_contact");
        ctx.setWeworkUserId(me.getWeworkUserId());
        ctx.setContactId(c.getContactId());
        ctx.setState(state);
        // not an ad code: nothing is linked
        service.callbackEventToMarketingMaterialApplet();
        assertEquals(0, userInfoMapper.selectByPrimaryKey(last.getId()).getIsAddFriend());
        // The same call made a second time, now with the ad-code flag set, is expected to link the
        // scan.
        ctx.setAdQrcode(true);
        service.callbackEventToMarketingMaterialApplet();
        // The earlier scan of the same state stays 0 and unlinked; only the last row is matched.
        assertEquals(0, userInfoMapper.selectByPrimaryKey(first.getId()).getIsAddFriend());
        assertNull(appletContact(first.getOpenId()).getContactId());
        assertEquals(1, userInfoMapper.selectByPrimaryKey(last.getId()).getIsAddFriend());
        assertEquals(c.getContactId(), appletContact(last.getOpenId()).getContactId());
        // Both materials' tags are expected even though only the last scan was linked; sorting
        // removes any dependence on the order the tags were applied.
        assertEquals(t.stream().sorted().collect(Collectors.toList()), remoteTags(me, c).stream().sorted().collect(Collectors.toList()));
    }
}
