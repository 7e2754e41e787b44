/*
 * Checks the delete callback against applet material records, with data built by hand and no
 * support class. A random biz id keeps this run's rows apart from others. One member, two applet
 * contact rows for a single contact id and three records flagged as added are stored. The test
 * then calls the service with a user id that matches no member, and then with the member's own id.
 */
package com.syrizo.scrm.event.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.applet.entity.AppletContactInfo;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialUserInfo;
import com.syrizo.scrm.dal.applet.mapper.AppletContactInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialUserInfoMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.event.service.DelContactCallbackService;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class DelContactCallbackServiceImplTest {
    @Autowired DelContactCallbackService service;
    @Autowired AppletContactInfoMapper contactInfoMapper;
    @Autowired AppletMarketingMaterialUserInfoMapper userInfoMapper;
    @Autowired WeworkUserMapper weworkUserMapper;

    @Test
    void deletedFriendMarksMaterialRecordsByUnionIdOrOpenId() {
        // Corp id and member num below are derived from this value, e.g. biz 1234567 gives
        // "corp1234567" and "U1234567".
        long bizId = ThreadLocalRandom.current().nextLong(1_000_000, 1_000_000_000L);
        String contactId = "wm" + UUID.randomUUID();
        WeworkUser u = new WeworkUser();
        u.setBizId(bizId);
        u.setCorpId("corp" + bizId);
        u.setWeworkUserId("zhang");
        u.setNum("U" + bizId);
        u.setIsDeleted(0);
        weworkUserMapper.insertSelective(u);
        // The two rows share one contact id; the first carries a union id and openA, the second
        // only openB, so a record can be reached through either.
        contact(bizId, contactId, "union" + bizId, "openA" + bizId);
        contact(bizId, contactId, null, "openB" + bizId);
        Long byUnion = material(bizId, "union" + bizId, null, u.getNum());
        Long byOpen = material(bizId, null, "openB" + bizId, u.getNum());
        // Same union id, but recorded under another member num, so the delete of "zhang" must
        // leave it at 1.
        Long otherUser = material(bizId, "union" + bizId, null, "other");

        // "nobody" is no member of this biz, so the record is expected to stay 1.
        service.callbackEventToMarketingMaterialApplet(bizId, new Date(), contactId, "nobody");
        assertEquals(1, userInfoMapper.selectByPrimaryKey(byUnion).getIsAddFriend());
        // With "zhang", records under his num U<biz> are expected to reset, whether they match by
        // union id or by open id.
        service.callbackEventToMarketingMaterialApplet(bizId, new Date(), contactId, "zhang");
        assertEquals(0, userInfoMapper.selectByPrimaryKey(byUnion).getIsAddFriend());
        assertEquals(0, userInfoMapper.selectByPrimaryKey(byOpen).getIsAddFriend());
        assertEquals(1, userInfoMapper.selectByPrimaryKey(otherUser).getIsAddFriend());
    }

    private void contact(long bizId, String contactId, String unionId, String openId) {
        AppletContactInfo c = new AppletContactInfo();
        c.setBizId(bizId);
        c.setContactId(contactId);
        c.setUnionId(unionId);
        c.setOpenId(openId);
        c.setIsDeleted(0);
        contactInfoMapper.insertSelective(c);
    }

    private Long material(long bizId, String unionId, String openId, String userNum) {
        AppletMarketingMaterialUserInfo m = new AppletMarketingMaterialUserInfo();
        m.setBizId(bizId);
        m.setUnionId(unionId);
        m.setOpenId(openId);
        // This field holds the member's num, while the callback gets the WeChat Work user id, so
        // the match goes through the member stored above.
        m.setWeworkUserId(userNum);
        m.setIsAddFriend(1);
        m.setIsDeleted(0);
        userInfoMapper.insertSelective(m);
        return m.getId();
    }
}
