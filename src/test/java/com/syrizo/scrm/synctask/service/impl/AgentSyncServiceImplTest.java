/*
 * Checks the own-app sync. Given a stored, unexpired CorpAgentToken, fetch reads the app's visible
 * scope from the stub. It sets isAgentAuth to 1 for members named there or placed in a listed
 * department, and to 0 for the rest. The token first has no agent id, and fetch must refuse it.
 */
package com.syrizo.scrm.synctask.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpAgentTokenMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.synctask.service.AgentSyncService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class AgentSyncServiceImplTest extends ContactTestSupport {
    @Autowired AgentSyncService service;
    @Autowired CorpAgentTokenMapper agentTokenMapper;

    /** The own app's visible members (named, or in a listed department) get it; the others lose it; no agent id: refused. */
    @Test
    void fetchGrantsTheAppsVisibleMembers() {
        CorpAgentToken t = new CorpAgentToken();
        t.setBizId(biz.getId());
        t.setCorpId(corpId);
        t.setSecret("secret");
        // The access token embeds each UTF-8 byte of the corp id as two lowercase hex digits
        // between a fixed prefix and suffix, so "ab" becomes "6162".
        StringBuilder hex = new StringBuilder();
        for (byte b : corpId.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b));
        }
        t.setAccessToken("wwat_" + hex + "_0123456789abcdef0123456789abcdef");
        // Expiry one hour ahead keeps the token usable for the whole test.
        t.setExpireTime(new Date(System.currentTimeMillis() + 3600_000));
        agentTokenMapper.insertSelective(t);
        assertThrows(BusinessException.class, () -> service.fetch(corpId));

        // The cast of Math.random() * 100000 lies in 0..99999, so the agent id falls in
        // 1000..100999 and differs between runs.
        int agentId = 1000 + (int) (Math.random() * 100000);
        t.setAgentId(agentId);
        agentTokenMapper.updateByPrimaryKeySelective(t);
        WeworkUser inDept = member("inDept");
        put("put_department", "{\"id\":5,\"name\":\"d\",\"parentid\":1}");
        // inDept is visible only through department 5, never by name, so its flag shows that the
        // department lookup works.
        put("put_user", "{\"userid\":\"" + inDept.getWeworkUserId() + "\",\"name\":\"x\",\"department\":[5]}");
        put("put_agent", "{\"agentid\":" + agentId + ",\"allow_userinfos\":{\"user\":[{\"userid\":\"" + me.getWeworkUserId()
                + "\"}]},\"allow_partys\":{\"partyid\":[5]}}");

        service.fetch(corpId);

        assertEquals(1, weworkUserMapper.selectByPrimaryKey(me.getId()).getIsAgentAuth());
        assertEquals(1, weworkUserMapper.selectByPrimaryKey(inDept.getId()).getIsAgentAuth());
        assertEquals(0, weworkUserMapper.selectByPrimaryKey(other.getId()).getIsAgentAuth());
    }
}
