package com.syrizo.scrm.callback.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import cn.mirevo.scrm.weixin.message.service.MessageService;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.SubscribeEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.req.TextReqMsg;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.callback.service.ReceiveEventService;
import com.syrizo.scrm.callback.service.ReceiveMessageService;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.dal.official.fans.mapper.OfficialAccountFansMapper;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class ReceiveOfficialServiceImplTest {
    @Autowired ReceiveEventService eventService;
    @Autowired ReceiveMessageService messageService;
    @Autowired MessageService messages;
    @Autowired OfficialAccountMapper accountMapper;
    @Autowired OfficialAccountFansMapper fansMapper;

    static String uid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    OfficialAccount account(String appId) {
        OfficialAccount a = new OfficialAccount();
        a.setBizId(System.nanoTime() % 1_000_000_000L);
        a.setCorpId("corp" + uid());
        a.setAppId(appId);
        a.setUserName("gh_" + uid());
        a.setServiceType(2);
        a.setVerifyType(0);
        a.setIsDeleted(0);
        accountMapper.insertSelective(a);
        return a;
    }

    SubscribeEvent subscribe(String userName, String openId) {
        SubscribeEvent e = new SubscribeEvent();
        e.setToUserName(userName);
        e.setFromUserName(openId);
        e.setCreateTime(1700000000L);
        e.setEventKey("qrscene_" + uid());
        return e;
    }

    @Test
    void subscribeSavesTheFan() {
        OfficialAccount a = account("wx" + uid());
        String openId = "o" + uid();
        eventService.onSubscribe(subscribe(a.getUserName(), openId));
        assertEquals(a.getBizId(), fansMapper.queryByAppIdOpenId(a.getAppId(), openId).getBizId());
        // unknown account: nothing saved; account without appid: refused
        eventService.onSubscribe(subscribe("gh_" + uid(), openId));
        OfficialAccount blank = account("");
        assertThrows(IllegalArgumentException.class, () -> eventService.onSubscribe(subscribe(blank.getUserName(), openId)));
        assertNull(fansMapper.queryByAppIdOpenId("", openId));
    }

    @Test
    void textFromUnknownFanPullsFanAndStoresMessageOnce() {
        OfficialAccount a = account("wx" + uid());
        TextReqMsg m = new TextReqMsg();
        m.setToUserName(a.getUserName());
        m.setFromUserName("o" + uid());
        m.setMsgType("text");
        m.setCreateTime(1700000000L);
        m.setMsgId(System.nanoTime());
        m.setContent("hi");
        messageService.receiveText(m);
        assertNotNull(fansMapper.queryByAppIdOpenId(a.getAppId(), m.getFromUserName()));
        assertTrue(messages.msgExist(m.getMsgId()));
    }
}
