/*
 * Integration tests for DimissionChatService.getTransferUserList, run as a logged-in member who
 * took over a customer from members that left. Each test marks the business's corp with isNewDkf,
 * adds an agent token under a separate plain corp id, and maps the customer's id to a plain id
 * prefixed with p-. formerOwner, handOver and plainContact then build deleted members, hand-over
 * records, id mappings and archived conversations straight through the mappers. The checks show
 * which former owners qualify, and how the conversation id is built from plain ids on the agent or
 * from the original ids off it.
 */
package com.syrizo.scrm.chat.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.chat.dto.TransferUserDto;
import com.syrizo.scrm.chat.service.DimissionChatService;
import com.syrizo.scrm.common.dto.ContactIdDto;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.agent.entity.AgentDecryptWeworkContactId;
import com.syrizo.scrm.dal.agent.entity.AgentDecryptWeworkUserId;
import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkContactIdMapper;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkUserIdMapper;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkConversation;
import com.syrizo.scrm.dal.chat.mapper.WeworkConversationMapper;
import com.syrizo.scrm.dal.transfer.entity.DimissionAllocateRecord;
import com.syrizo.scrm.dal.transfer.mapper.DimissionAllocateRecordMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * DimissionChatServiceImpl: the former owners of a customer handed to the logged-in member whose chats with it the member
 * may open (a business on the private-domain agent, whose archive keeps plain ids).
 */
@SpringBootTest(classes = Main.class)
class DimissionChatServiceImplTest extends ContactTestSupport {
    @Autowired DimissionChatService service;
    @Autowired DimissionAllocateRecordMapper recordMapper;
    @Autowired AgentTokenMapper agentTokenMapper;
    @Autowired AgentDecryptWeworkUserIdMapper userIdMapper;
    @Autowired AgentDecryptWeworkContactIdMapper contactIdMapper;
    @Autowired WeworkConversationMapper conversationMapper;

    /**
     * Corp id of the agent token; the plain-id conversations are stored under it rather than under
     * corpId.
     */
    String plainCorp;
    WeworkContact c;
    /**
     * Request shared by the tests; agentBusiness sets its contactId to the customer.
     */
    ContactIdDto params = new ContactIdDto();

    @BeforeEach
    void agentBusiness() {
        WeworkCorp corp = weworkCorpMapper.getByBizId(biz.getId());
        // isNewDkf 1 puts the business on the agent, where former owners are matched through plain
        // ids.
        corp.setIsNewDkf(1);
        weworkCorpMapper.updateByPrimaryKeySelective(corp);
        plainCorp = "plain" + uid();
        AgentToken t = new AgentToken();
        t.setBizId(biz.getId());
        t.setCorpId(plainCorp);
        t.setAgentId(1000001);
        t.setToken("token" + uid());
        t.setAesKey("abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG");
        t.setSecret("secret" + uid());
        // Agent token that ties the business to plainCorp; its token and secret carry the uid.
        agentTokenMapper.insertSelective(t);
        c = contact("Zhang San");
        // The customer's plain id is its own id prefixed with p-.
        plainContact(c.getContactId(), "p-" + c.getContactId());
        params.setContactId(c.getContactId());
        // The login carries me's user id and number, matching the takeoverUserNum that handOver
        // writes.
        info.setWeworkUserId(me.getWeworkUserId());
        info.setWeworkUserNum(me.getNum());
        TestLogin.login(redisTemplate, prefix, info);
    }

    @Test
    void formerOwnersWithAnArchivedChatAreListed() {
        WeworkContactRelation mine = relate(me, c, new Date());
        WeworkUser gone = formerOwner("gone", true);
        WeworkUser silent = formerOwner("silent", true);
        WeworkUser unmapped = formerOwner("unmapped", false);
        // failed has only a status 3 hand-over, while gone, silent and unmapped have done ones
        // (status 1).
        handOver(formerOwner("failed", true), 3);
        handOver(gone, 1);
        handOver(silent, 1);
        handOver(unmapped, 1);
        List<TransferUserDto> list = service.getTransferUserList(params);
        // Only gone qualifies: silent has no archived chat, unmapped has no plain user id, and
        // failed's hand-over is not done.
        assertEquals(1, list.size());
        TransferUserDto dto = list.get(0);
        // The dto's weworkUserId holds the member's num, and the conversation id joins the plain
        // ids of gone and the customer.
        assertEquals(Arrays.asList(gone.getNum(), "gone", 1, ChatMsg.getConversationId(null, "p-" + gone.getWeworkUserId(), "p-" + c.getContactId())),
                Arrays.asList(dto.getWeworkUserId(), dto.getName(), dto.getIsDimission(), dto.getConversationId()));

        // The member's own hand-over that last failed, or a customer the member no longer has, lists nobody.
        mine.setIsDeleted(1);
        // Once the member's own relation with the customer is deleted, nobody is listed.
        relationMapper.updateByPrimaryKeySelective(mine);
        assertTrue(service.getTransferUserList(params).isEmpty());
        mine.setIsDeleted(0);
        relationMapper.updateByPrimaryKeySelective(mine);
        // After the relation is restored, a status 2 hand-over from silent, added last, empties
        // the list even though gone's done record remains.
        handOver(silent, 2);
        assertTrue(service.getTransferUserList(params).isEmpty());
        // A blank contact id is rejected.
        params.setContactId(" ");
        assertThrows(IllegalArgumentException.class, () -> service.getTransferUserList(params));
    }

    @Test
    void aBusinessOffTheAgentListsFormerOwnersByTheirOwnIds() {
        WeworkCorp corp = weworkCorpMapper.getByBizId(biz.getId());
        // isNewDkf 0 takes the business off the agent.
        corp.setIsNewDkf(0);
        weworkCorpMapper.updateByPrimaryKeySelective(corp);
        relate(me, c, new Date());
        WeworkUser left = formerOwner("left", false);
        handOver(left, 1);
        handOver(formerOwner("quiet", false), 1);
        // Conversation stored under corpId with the original ids; quiet has none and so is left
        // out.
        WeworkConversation w = new WeworkConversation();
        w.setBizId(biz.getId());
        w.setCorpId(corpId);
        w.setWeworkUserId(left.getWeworkUserId());
        w.setTalkerId(c.getContactId());
        w.setTalkerType(1);
        w.setIsDeleted(0);
        conversationMapper.insertSelective(w);
        List<TransferUserDto> list = service.getTransferUserList(params);
        assertEquals(1, list.size());
        // Here the conversation id is built from the original ids, not the p- ones.
        assertEquals(Arrays.asList(left.getNum(), ChatMsg.getConversationId(null, left.getWeworkUserId(), c.getContactId())),
                Arrays.asList(list.get(0).getWeworkUserId(), list.get(0).getConversationId()));
    }

    /** A member who left (an archived chat with the customer when talked: its plain id when mapped). */
    WeworkUser formerOwner(String name, boolean mapped) {
        WeworkUser u = member(name);
        u.setIsDeleted(1);
        u.setStatus(5);
        u.setEnableQrcode(0);
        weworkUserMapper.updateByPrimaryKeySelective(u);
        if (mapped) {
            AgentDecryptWeworkUserId m = new AgentDecryptWeworkUserId();
            m.setBizId(biz.getId());
            m.setCorpId(corpId);
            m.setEncryptUserId(u.getWeworkUserId());
            m.setDecryptUserId("p-" + u.getWeworkUserId());
            userIdMapper.insertSelective(m);
        }
        if (name.equals("gone") || name.equals("unmapped")) {
            WeworkConversation w = new WeworkConversation();
            w.setBizId(biz.getId());
            w.setCorpId(plainCorp);
            w.setWeworkUserId("p-" + u.getWeworkUserId());
            w.setTalkerId("p-" + c.getContactId());
            w.setTalkerType(1);
            w.setIsDeleted(0);
            conversationMapper.insertSelective(w);
        }
        return u;
    }

    /** The former owner's customer handed to the logged-in member, in the given state (1: done). */
    void handOver(WeworkUser from, int status) {
        DimissionAllocateRecord r = new DimissionAllocateRecord();
        r.setBizId(biz.getId());
        r.setCorpId(corpId);
        r.setWeworkUserNum(from.getNum());
        r.setTargetType(1);
        r.setTargetId(c.getContactId());
        r.setTakeoverUserNum(me.getNum());
        r.setStatus(status);
        r.setCreateTime(new Date());
        recordMapper.insertSelective(r);
    }

    /**
     * Maps an encrypted contact id to its plain form under corpId.
     */
    void plainContact(String encrypt, String decrypt) {
        AgentDecryptWeworkContactId m = new AgentDecryptWeworkContactId();
        m.setBizId(biz.getId());
        m.setCorpId(corpId);
        m.setEncryptContactId(encrypt);
        m.setDecryptContactId(decrypt);
        contactIdMapper.insertSelective(m);
    }
}
