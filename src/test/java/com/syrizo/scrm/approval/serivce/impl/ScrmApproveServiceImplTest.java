/*
 * Tests for ScrmApproveService, which starts an approval from field titles and values and manages
 * the approval app's access token. The token test walks one CorpApproveToken row through three
 * states. It starts with the token that secret() stores, then a token fetched by biz, then one
 * pushed in by corp, and reads each back through getApprovalToken or the mapper. Requests with no
 * key, and a blank pushed token, are refused without changing the row.
 */
package com.syrizo.scrm.approval.serivce.impl;

import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertExpiresInTwoHours;
import static com.syrizo.scrm.token.service.impl.TokenAsserts.assertTokenOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.ScrmApproveService;
import com.syrizo.scrm.common.service.dto.oa.Value;
import com.syrizo.scrm.common.service.dto.req.ProcessContent;
import com.syrizo.scrm.common.service.dto.req.ScrmApprovalReq;
import com.syrizo.scrm.common.service.dto.req.ScrmApprovalTokenReq;
import com.syrizo.scrm.common.service.dto.req.ScrmRefreshTokenReq;
import com.syrizo.scrm.common.service.dto.resp.ScrmApprovalTokenResp;
import com.syrizo.scrm.dal.approval.entity.CorpApproveToken;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The approval service other systems call: start an approval by title and value, and read or push the approval app's token. */
@SpringBootTest(classes = Main.class)
class ScrmApproveServiceImplTest extends ApprovalTestSupport {
    @Autowired ScrmApproveService scrmApproveService;

    /**
     * The field is named only by its title; its value reaches both the sent request and the
     * recorded instance.
     */
    @Test
    void approvalByTitleIsStarted() {
        secret();
        String templateId = template("客户名称*");
        setTemplate(templateId, null);
        ScrmApprovalReq req = new ScrmApprovalReq();
        req.setBizId(bizId);
        req.setTemplateId(templateId);
        req.setCreatorUserId("u1");
        req.setNodeApprover(Collections.singleton("u2"));
        ProcessContent content = new ProcessContent();
        content.setName("客户名称");
        Value value = new Value();
        value.setText("王五");
        content.setValue(value);
        req.setContents(Collections.singletonList(content));

        String spNo = scrmApproveService.startApproval(req);
        assertEquals(spNo, approvals().get(0).get("sp_no").asText());
        assertEquals("王五", approvals().get(0).at("/apply_data/contents/0/value/text").asText());
        assertEquals(spNo, instances().get(0).getSpNo());
    }

    @Test
    void tokenIsReadByCorpFetchedByBizWhenExpiredAndPushedByCorp() {
        ScrmApprovalTokenReq byCorp = new ScrmApprovalTokenReq();
        byCorp.setCorpId(corpId);
        // Before secret() stores a row for the corp, the lookup by corp returns null rather than
        // throwing.
        assertNull(scrmApproveService.getApprovalToken(byCorp));
        CorpApproveToken row = secret();
        ScrmApprovalTokenResp stored = scrmApproveService.getApprovalToken(byCorp);
        // The stored value is returned as it is, so reading by corp does not fetch a new token.
        assertEquals("stale", stored.getAccessToken());
        assertEquals(bizId, stored.getBizId());

        ScrmApprovalTokenReq byBiz = new ScrmApprovalTokenReq();
        byBiz.setBizId(bizId);
        // Asking by biz fetches a new token, whose form assertTokenOf checks against the corp, and
        // writes it to the same row, as the next read by corp shows.
        String token = assertTokenOf("wwat", corpId, scrmApproveService.getApproveAccessToken(byBiz));
        assertEquals(token, scrmApproveService.getApprovalToken(byCorp).getAccessToken());
        assertExpiresInTwoHours(approveTokenMapper.selectByPrimaryKey(row.getId()).getExpireTime());

        ScrmRefreshTokenReq push = new ScrmRefreshTokenReq();
        push.setCorpId(corpId);
        push.setAccessToken("pushed-" + uid);
        // 7200 seconds gives the same two-hour expiry that a fetched token gets.
        push.setExpires(7200L);
        push.setUpdateUserId(user.getId());
        scrmApproveService.freshApproveAccessToken(push);
        CorpApproveToken pushed = approveTokenMapper.selectByPrimaryKey(row.getId());
        assertEquals("pushed-" + uid, pushed.getAccessToken());
        assertExpiresInTwoHours(pushed.getExpireTime());
        assertEquals(user.getId(), pushed.getUpdateBy());

        // A request with neither corp nor biz is refused.
        assertThrows(IllegalArgumentException.class, () -> scrmApproveService.getApprovalToken(new ScrmApprovalTokenReq()));
        push.setAccessToken(" ");
        assertThrows(IllegalArgumentException.class, () -> scrmApproveService.freshApproveAccessToken(push));
        // The blank push was refused and the row still holds the pushed token.
        assertTrue(approveTokenMapper.selectByPrimaryKey(row.getId()).getAccessToken().startsWith("pushed-"));
    }
}
