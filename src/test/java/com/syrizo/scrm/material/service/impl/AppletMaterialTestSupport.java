/*
 * Extends the contact setup of ContactTestSupport with an authorised applet for the material
 * tests. Before each test, the operator user is given a num, which is written back to its row. An
 * applet of the business and corp is then inserted, with an access token that expires one hour
 * later. JUnit runs this @BeforeEach method after any @BeforeEach of the superclass, so biz,
 * corpId and user can be read here. material and channel insert further rows of the same business
 * through their mappers when a test asks, and return the inserted entity.
 */
package com.syrizo.scrm.material.service.impl;

import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialMapper;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Date;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;

/** A business with its authorised marketing-material applet (token still valid) and the operator's user num. */
abstract class AppletMaterialTestSupport extends ContactTestSupport {
    @Autowired AppletInfoMapper appletInfoMapper;
    @Autowired AppletMarketingMaterialMapper materialMapper;
    @Autowired ChannelMapper channelMapper;
    AppletInfo applet;

    @BeforeEach
    void applet() {
        user.setNum("u" + uid());
        userMapper.updateByPrimaryKeySelective(user);
        applet = new AppletInfo();
        applet.setBizId(biz.getId());
        applet.setCorpId(corpId);
        applet.setAppId("wxa" + uid());
        applet.setNum("ai" + uid());
        applet.setStoreName("shop");
        applet.setBusinessType(1);
        applet.setVerifyType(0);
        applet.setAuthStatus(1);
        applet.setAccessToken("tok" + uid());
        // 3_600_000 ms is one hour, so the token counts as unexpired unless a test runs for longer
        // than that.
        applet.setTokenExpireTime(new Date(System.currentTimeMillis() + 3_600_000L));
        applet.setIsDeleted(0);
        appletInfoMapper.insertSelective(applet);
    }

    /**
     * Writes the row straight through the mapper, so no service checks apply. Status is 1, and
     * group and auth config are 0. Callers use the entity's num to address the material through
     * the service.
     */
    AppletMarketingMaterial material(String title, int qrcodeConfig) {
        AppletMarketingMaterial m = new AppletMarketingMaterial();
        m.setBizId(biz.getId());
        m.setNum("m" + uid());
        m.setTitle(title);
        m.setQrcodeConfig(qrcodeConfig);
        m.setGroupConfig(0);
        m.setAuthConfig(0);
        m.setStatus(1);
        materialMapper.insertSelective(m);
        return m;
    }

    /**
     * Channel of the same business and corp, with a generated num and the given display name.
     */
    Channel channel(String name) {
        Channel c = new Channel();
        c.setBizId(biz.getId());
        c.setCorpId(corpId);
        c.setNum("ch" + uid());
        c.setName(name);
        c.setIsDeleted(0);
        channelMapper.insertSelective(c);
        return c;
    }
}
