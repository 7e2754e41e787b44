/*
 * Exercises ShareCustomerSupport for the share-customer setting of the business. The first query
 * creates a default setting, a save replaces the member and department detail rows while keeping
 * one setting row, and the saved lists are read back as id/name pairs. hasShareCustomerPermission
 * grants sharing to listed members and to members of listed departments or their sub-departments
 * while sharing is on. Missing type or member number, and sharing on with nobody listed, throw
 * IllegalArgumentException.
 */
package com.syrizo.scrm.lockcustomer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.IdName;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.service.dto.req.ShareCustomerConfigDto;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.entity.SettingCustomerDetail;
import com.syrizo.scrm.dal.system.mapper.SettingCustomerDetailMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.lockcustomer.dto.ShareCustomerReq;
import com.syrizo.scrm.lockcustomer.dto.ShareCustomerResp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** ShareCustomerSupport keeps the business's customer-sharing setting (switches, members, departments) and who may share. */
@SpringBootTest(classes = Main.class)
class ShareCustomerSupportTest extends MemberTestSupport {
    @Autowired ShareCustomerSupport shareCustomerSupport;
    @Autowired SettingCustomerDetailMapper detailMapper;

    /**
     * A read request carries only the setting type; without it the query throws.
     */
    static ShareCustomerReq query() {
        ShareCustomerReq r = new ShareCustomerReq();
        r.setType(SettingEnum.SHARE_CUSTOMER);
        return r;
    }

    /**
     * Reads the setting rows of this business named for share-customer, to count how many the
     * service keeps.
     */
    List<Setting> settings() {
        Setting probe = new Setting();
        probe.setBizId(biz.getId());
        probe.setParamName(SettingEnum.SHARE_CUSTOMER.getName());
        return settingMapper.select(probe);
    }

    /** Sharing on for those members and departments, with only the tag switch on. */
    void share(int status, List<String> userNums, List<Long> depIds) {
        // Only the tag switch is set, so the other switches stay null in the stored config.
        ShareCustomerReq r = new ShareCustomerReq();
        r.setStatus(status);
        r.setWeworkUserNums(userNums);
        r.setWeworkDepIds(depIds);
        ShareCustomerConfigDto config = new ShareCustomerConfigDto();
        config.setShareCusTag(1);
        r.setCustomerConfigDto(config);
        shareCustomerSupport.addShareCustomer(r);
    }

    /**
     * Asks by member number and returns the flag as 1 or 0.
     */
    int permission(WeworkUser u) {
        ShareCustomerReq r = new ShareCustomerReq();
        r.setWeworkUserNum(u.getNum());
        return shareCustomerSupport.hasShareCustomerPermission(r).getHasPermission();
    }

    @Test
    void theFirstQueryMakesTheDefaultSetting() {
        // Nothing was saved yet, so the query itself creates the setting, switched on.
        ShareCustomerResp resp = shareCustomerSupport.queryShareCustomer(query());
        assertEquals(1, resp.getStatus().intValue());
        ShareCustomerConfigDto c = resp.getCustomerConfigDto();
        // The default turns on remark, description and mobile sharing and leaves stage and tag
        // off.
        assertEquals(Arrays.asList(1, 1, 1, 0, 0), Arrays.asList(c.getShareCusRemark(), c.getShareCusDesc(), c.getShareCusMobile(),
                c.getShareCusStage(), c.getShareCusTag()));
        shareCustomerSupport.queryShareCustomer(query());
        // The second query reused the row made by the first one.
        assertEquals(1, settings().size());
        assertEquals(1, settings().get(0).getStatus().intValue());
        assertThrows(IllegalArgumentException.class, () -> shareCustomerSupport.queryShareCustomer(new ShareCustomerReq()));
    }

    @Test
    void aSavedSettingIsReadBackWithNamesAndReplacesTheLastOne() {
        department(31, 0, "Sales");
        share(1, Collections.singletonList(me.getNum()), Collections.singletonList(31L));
        ShareCustomerResp resp = shareCustomerSupport.queryShareCustomer(query());
        assertEquals(1, resp.getCustomerConfigDto().getShareCusTag().intValue());
        // A saved config replaces the default whole: the remark switch was not sent, so it reads
        // null.
        assertNull(resp.getCustomerConfigDto().getShareCusRemark());
        // Each entry is shown as "number/name", for example me's number followed by "/me".
        assertEquals(Collections.singletonList(me.getNum() + "/me"), names(resp.getWeworkUserNums()));
        assertEquals(Collections.singletonList("31/Sales"), names(resp.getWeworkDepIds()));

        share(0, Collections.singletonList(other.getNum()), Collections.emptyList());
        resp = shareCustomerSupport.queryShareCustomer(query());
        assertEquals(0, resp.getStatus().intValue());
        assertEquals(Collections.singletonList(other.getNum() + "/other"), names(resp.getWeworkUserNums()));
        // An empty department list reads back as an empty list, not null.
        assertEquals(Collections.emptyList(), resp.getWeworkDepIds());
        // A second save updates the one setting row instead of adding another.
        assertEquals(1, settings().size());
        SettingCustomerDetail probe = new SettingCustomerDetail();
        probe.setSettingId(settings().get(0).getId());
        // Three detail rows: two soft-deleted and one live, from the two first-save entries (me
        // and Sales) and the single entry for other.
        assertEquals(Arrays.asList(1, 1, 0), detailMapper.select(probe).stream().map(SettingCustomerDetail::getIsDeleted)
                .collect(Collectors.toList()));
        // Turned on, it needs someone to share.
        assertThrows(IllegalArgumentException.class, () -> share(1, Collections.emptyList(), null));
    }

    /**
     * Flattens id/name pairs to "id/name" strings so whole lists can be compared in one assertion.
     */
    static <T> List<String> names(List<IdName<T>> list) {
        return list.stream().map(i -> i.getId() + "/" + i.getName()).collect(Collectors.toList());
    }

    @Test
    void listedMembersAndMembersOfListedDepartmentsMayShare() {
        WeworkUser east = member("east");
        WeworkUser west = member("west");
        department(41, 0, "Sales");
        // East sits in a sub-department of the listed department 41; west is in department 43,
        // which is not listed.
        department(42, 41, "Sales east", east);
        department(43, 0, "Service", west);
        share(1, Collections.singletonList(me.getNum()), Collections.singletonList(41L));
        // me is listed by number and east is reached through department 41; west and other get no
        // permission.
        assertEquals(Arrays.asList(1, 1, 0, 0), Arrays.asList(permission(me), permission(east), permission(west), permission(other)));
        share(0, Collections.singletonList(me.getNum()), Collections.singletonList(41L));
        // With sharing off, the same listed members lose permission.
        assertEquals(Arrays.asList(0, 0), Arrays.asList(permission(me), permission(east)));
        assertThrows(IllegalArgumentException.class, () -> shareCustomerSupport.hasShareCustomerPermission(new ShareCustomerReq()));
    }
}
