/*
 * Checks SpreadCodeService end to end inside the application context, using the material, channel,
 * user, biz and applet fixtures inherited from AppletMaterialTestSupport. The staff and add
 * helpers build one add request out of channel-staff entries, codes polls the channel list until
 * every code image URL is filled, and staffCodes lists the per-person codes of one channel. Any
 * allocation rule an entry names must first be registered through allocService.putRule under the
 * biz id, or the add is refused. The tests cover add, detail, modify, link building and the
 * add-friend setting.
 */
package com.syrizo.scrm.material.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.ad.common.dto.IdAndNameDto;
import cn.mirevo.ad.common.service.WeworkAllocService;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.applet.dto.req.AddFriendConfigReq;
import com.syrizo.scrm.applet.dto.resp.AddFriendConfigResp;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.dto.FriendWelcomeDto;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannel;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelMapper;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.material.dto.req.ChannelStaffDto;
import com.syrizo.scrm.material.dto.req.MaterialBaseReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeAddReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeDetailReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeLinkReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeListReq;
import com.syrizo.scrm.material.dto.req.SpreadCodeModReq;
import com.syrizo.scrm.material.dto.resp.ChannelSpreadCodeResp;
import com.syrizo.scrm.material.dto.resp.SpreadCodeDetailResp;
import com.syrizo.scrm.material.dto.resp.StaffSpreadCodeResp;
import com.syrizo.scrm.material.service.SpreadCodeService;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** Spread codes of a material: one a channel, one a staff member of it, each with its applet code image; links and add-friend settings. */
@SpringBootTest(classes = Main.class)
class SpreadCodeServiceImplTest extends AppletMaterialTestSupport {
    @Autowired SpreadCodeService service;
    @Autowired AppletSpreadChannelMapper spreadChannelMapper;
    @Autowired WeworkAllocService allocService;

    /**
     * Builds one entry for channel c whose only employee is the inherited user, with the given
     * helper names (none gives an empty set), department "d1" and rule id, which may be null.
     */
    ChannelStaffDto staff(Channel c, String rule, String... partTime) {
        ChannelStaffDto d = new ChannelStaffDto();
        d.setChannelIds(Collections.singletonList(c.getNum()));
        d.setUserIds(Sets.newHashSet(user.getNum()));
        d.setPartTimeJobPerson(Sets.newHashSet(partTime));
        d.setDeptId("d1");
        d.setAllocRuleId(rule);
        return d;
    }

    /**
     * Sends every entry in a single add call, so two entries for the same channel yield two code
     * rows, as the modify test relies on.
     */
    void add(AppletMarketingMaterial m, ChannelStaffDto... dtos) {
        SpreadCodeAddReq req = new SpreadCodeAddReq();
        req.setMaterialId(m.getNum());
        req.setChannelStaffDtos(Arrays.asList(dtos));
        service.add(req);
    }

    /**
     * Reads the channel codes of a material and re-reads while any code still has an empty image
     * URL, at most 50 times 100 ms apart (about 5 seconds); after that the last list is returned
     * as it is.
     */
    List<ChannelSpreadCodeResp> codes(AppletMarketingMaterial m) throws InterruptedException {
        MaterialBaseReq req = new MaterialBaseReq();
        req.setMaterialId(m.getNum());
        List<ChannelSpreadCodeResp> list = service.channelCodeList(req);
        for (int i = 0; i < 50 && list.stream().anyMatch(c -> c.getQrcodeUrl().isEmpty()); i++) {
            Thread.sleep(100);
            list = service.channelCodeList(req);
        }
        return list;
    }

    List<StaffSpreadCodeResp> staffCodes(AppletMarketingMaterial m, Channel c) {
        SpreadCodeListReq req = new SpreadCodeListReq();
        req.setMaterialId(m.getNum());
        req.setChannelId(c.getNum());
        // The request carries a fresh PageDto with its default paging.
        req.setPageDto(new PageDto());
        return service.staffQrcodeList(req);
    }

    @Test
    void addListDetailAndStaffCodes() throws Exception {
        AppletMarketingMaterial m = material("s" + uid(), 0);
        // The rule id is "r" plus the material number and sends the channel's customers to the
        // member me under the name "me"; it has to exist before add, which looks it up.
        allocService.putRule(biz.getId(), "r" + m.getNum(), ImmutableMap.of(me.getNum(), "me"));
        Channel c = channel("wechat moments");
        add(m, staff(c, "r" + m.getNum(), "helper"));
        List<ChannelSpreadCodeResp> codes = codes(m);
        assertEquals(1, codes.size());
        assertEquals("wechat moments", codes.get(0).getChannelName());
        // Downloads the code image; a PNG file begins with byte 0x89 followed by 'P', 'N', 'G', so
        // index 1 holds 'P'.
        byte[] png = new RestTemplate().getForObject(codes.get(0).getQrcodeUrl(), byte[].class);
        assertEquals('P', png[1]);
        // The stored row keeps an allocation cache id, and resolving it for this channel must give
        // the rule's user "me", showing that add registered the rule.
        AppletSpreadChannel row = spreadChannelMapper.queryByNum(codes.get(0).getId());
        assertEquals("me", allocService.getQrcodeByCacheNum(row.getAllocRuleCacheId(), false, c.getNum()).getWeworkUserName());

        SpreadCodeDetailReq dr = new SpreadCodeDetailReq();
        dr.setMaterialId(m.getNum());
        dr.setChannelId(c.getNum());
        // The detail echoes what staff() put in: the helper set, department "d1" and the inherited
        // user as the spread staff.
        SpreadCodeDetailResp d = service.channelCodeDetail(dr).get(0);
        assertEquals(Collections.singleton("helper"), d.getPartTimeJobPerson());
        assertEquals("d1", d.getDeptId());
        assertEquals(user.getNum(), d.getSpreadStaff().get(0).getUserId());

        List<StaffSpreadCodeResp> staff = staffCodes(m, c);
        // One code for the employee, whose staff name in the inherited fixture is "operator", and
        // one for the helper.
        assertEquals(Sets.newHashSet("operator", "helper"), staff.stream().map(StaffSpreadCodeResp::getStaffName).collect(Collectors.toSet()));
        assertEquals("wechat moments", staff.get(0).getChannelName());
    }

    @Test
    void addRulesAndHelpersOnly() {
        AppletMarketingMaterial m = material("u" + uid(), 0);
        Channel c = channel("c");
        // An unknown rule id is refused, and nothing at all may be stored for the material
        // afterwards.
        assertThrows(BusinessException.class, () -> add(m, staff(c, "no-such-rule")));
        assertTrue(spreadChannelMapper.selectByBizIdAndMaterialId(biz.getId(), m.getId()).isEmpty());
        // A material of mode 1 refuses any rule with an IllegalArgumentException, while mode 0
        // accepted one above.
        AppletMarketingMaterial shown = material("u" + uid(), 1);
        assertThrows(IllegalArgumentException.class, () -> add(shown, staff(c, "r"))); // a rule only in alloc mode
        // With no rule and no employees, the helpers alone are enough, and each helper gets a code
        // under its own name.
        ChannelStaffDto helpersOnly = staff(c, null, "p1");
        helpersOnly.setUserIds(null);
        add(shown, helpersOnly);
        assertEquals("p1", staffCodes(shown, c).get(0).getStaffName());
        // Only the local object's number changes, so the add names a material that does not exist
        // and is refused.
        shown.setNum("missing" + uid());
        assertThrows(BusinessException.class, () -> add(shown, staff(c, null)));
    }

    @Test
    void modChangesRuleStaffAndDropsUnlistedCodes() throws Exception {
        AppletMarketingMaterial m = material("d" + uid(), 0);
        allocService.putRule(biz.getId(), "r1" + m.getNum(), ImmutableMap.of(me.getNum(), "me"));
        allocService.putRule(biz.getId(), "r2" + m.getNum(), ImmutableMap.of(other.getNum(), "other"));
        Channel c = channel("c");
        // Both entries use rule r1, which gives two rows for one channel; the second is modified
        // below and the first, not named in the modification, must disappear.
        add(m, staff(c, "r1" + m.getNum()), staff(c, "r1" + m.getNum()));
        List<AppletSpreadChannel> rows = spreadChannelMapper.queryByBizIdMaterialIdAndChannelId(biz.getId(), m.getId(), c.getNum());
        assertEquals(2, rows.size());
        AppletSpreadChannel kept = rows.get(1);

        SpreadCodeModReq mod = new SpreadCodeModReq();
        mod.setMaterialId(m.getNum());
        mod.setChannelId(c.getNum());
        mod.setChannelSpreadCodeId(kept.getNum());
        mod.setPartTimeJobPerson(Collections.singleton("helper"));
        mod.setDeptId("d2");
        mod.setAllocRuleId("r2" + m.getNum());
        // The modification switches the rule to r2, the department to d2 and the helpers to
        // "helper"; it sets no user ids, so the employee's code is dropped as well.
        service.channelCodeMod(Collections.singletonList(mod));

        assertEquals(1, spreadChannelMapper.queryByBizIdMaterialIdAndChannelId(biz.getId(), m.getId(), c.getNum()).size());
        AppletSpreadChannel now = spreadChannelMapper.queryByNum(kept.getNum());
        assertEquals("r2" + m.getNum(), now.getAllocRuleId());
        // The row's new cache id resolves to r2's user "other", and the old cache id resolves to
        // nothing, so the old rule entry is removed and not left behind.
        assertEquals("other", allocService.getQrcodeByCacheNum(now.getAllocRuleCacheId(), false, c.getNum()).getWeworkUserName());
        assertNull(allocService.getQrcodeByCacheNum(kept.getAllocRuleCacheId(), false, c.getNum()));
        List<StaffSpreadCodeResp> staff = staffCodes(m, c);
        assertEquals(1, staff.size());
        assertEquals("helper", staff.get(0).getStaffName());
        // The remaining helper code already carries an http image URL right after the call,
        // without polling.
        assertTrue(staff.get(0).getQrcodeUrl().startsWith("http"));

        mod.setUserIds(Collections.singleton(user.getNum())); // the employee back, the helper moves
        mod.setDeptId("d3");
        service.channelCodeMod(Collections.singletonList(mod));
        staff = staffCodes(m, c);
        assertEquals(2, staff.size());
        assertTrue(staff.stream().allMatch(x -> x.getQrcodeUrl().startsWith("http")));
        SpreadCodeDetailReq dr = new SpreadCodeDetailReq();
        dr.setMaterialId(m.getNum());
        dr.setChannelId(c.getNum());
        // The channel detail reflects the latest modification's department.
        assertEquals("d3", service.channelCodeDetail(dr).get(0).getDeptId());
    }

    @Test
    void linkOpensTheCodesPage() {
        SpreadCodeLinkReq req = new SpreadCodeLinkReq();
        req.setMaterialId("m1");
        req.setSpreadCodeType(2);
        req.setSpreadCodeId("s9");
        // The returned link is fetched, and its answer is the applet page path with a as the code
        // type, b as the spread code id and c as the material id.
        String link = service.getLink(req);
        assertEquals("pages/index/index?a=2&b=s9&c=m1", new RestTemplate().getForObject(link, String.class));
        // Once the inherited applet's auth status is set to 0, building a link is refused.
        applet.setAuthStatus(0);
        appletInfoMapper.updateByPrimaryKeySelective(applet);
        assertThrows(BusinessException.class, () -> service.getLink(req));
    }

    @Test
    void addFriendConfigIsKeptOnePerChannel() {
        AppletMarketingMaterial m = material("f" + uid(), 0);
        AddFriendConfigReq req = new AddFriendConfigReq();
        req.setMaterialId(m.getNum());
        req.setChannelId("ch1");
        // Asking for a channel that has no saved setting gives an empty response rather than null
        // or an error.
        AddFriendConfigResp empty = service.addFriendConfigDetail(req);
        assertNull(empty.getAddFriendRemark());
        req.setAddFriendRemark("first");
        service.addFriendConfig(req);
        IdAndNameDto tag = new IdAndNameDto();
        tag.setId("t1");
        tag.setName("vip");
        req.setTags(Collections.singletonList(tag));
        FriendWelcomeDto welcome = new FriendWelcomeDto();
        welcome.setText("hello");
        req.setAddFriendWelcome(welcome);
        req.setAddFriendRemark("second");
        // A second save for the same material and channel replaces the first, so the detail shows
        // "second", along with the tag and welcome text added with it.
        service.addFriendConfig(req);
        AddFriendConfigResp d = service.addFriendConfigDetail(req);
        assertEquals("second", d.getAddFriendRemark());
        assertEquals("vip", d.getTagIds().get(0).getName());
        assertEquals("hello", d.getAddFriendWelcome().getText());
    }
}
