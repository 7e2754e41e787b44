/*
 * Drives FadadaClient through one corp's whole life against the e-sign service configured for
 * tests. The corp starts unauthorized, opening its authorization URL binds it, and the openCorpId
 * it then gets keys the later calls. Sign tasks depend on a bought count: before any purchase,
 * creation answers null and filling fails; after buying two, one task is made and one remains. The
 * server keeps this state between calls, so the order of steps within the single test matters.
 */
package com.syrizo.scrm.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasc.open.api.v5_1.req.signtask.DocFieldValueInfo;
import com.fasc.open.api.v5_1.res.corp.CorpRes;
import com.fasc.open.api.v5_1.res.seal.GetListSealInfo;
import com.syrizo.scrm.callback.Main;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/** Fadada e-sign through its SDK against the stand-in: a corp authorizes, reads its seals and template, and signs once it has bought sign tasks. */
@SpringBootTest(classes = Main.class)
class FadadaClientTest {
    @Autowired FadadaClient fadada;
    @Value("${qyapi.api.url}") String stubUrl;

    @Test
    void authorizedCorpSignsFromItsTemplateOnceItBoughtSignTasks() throws Exception {
        // A random id means the corp is unbound at the start of every run.
        String clientCorpId = "cc" + UUID.randomUUID();
        String authUrl = fadada.getCorpAuthUrl(clientCorpId);
        assertEquals("unauthorized", fadada.getCorpInfo(clientCorpId).getData().getBindingStatus());
        try (InputStream in = new URL(authUrl).openStream()) {
            // Reading one byte is enough to send the request that completes the authorization.
            in.read(); // the corp's admin completes the authorization page
        }
        CorpRes corp = fadada.getCorpInfo(clientCorpId).getData();
        assertEquals("authorized", corp.getBindingStatus());
        String openCorpId = corp.getOpenCorpId();

        List<GetListSealInfo> seals = fadada.getSealInfoList(openCorpId, Collections.singletonList("official_seal")).getData().getSealInfos();
        assertEquals(1, seals.size());
        // This corp has a seal of type official_seal only, so asking for contract_seal gives an
        // empty list.
        assertTrue(fadada.getSealInfoList(openCorpId, Collections.singletonList("contract_seal")).getData().getSealInfos().isEmpty());
        assertNotNull(fadada.getSealFreeSignUrl(openCorpId, Collections.singletonList(seals.get(0).getSealId()), "b1"));

        String templateId = fadada.getSignTemplateList(openCorpId).get(0).getSignTemplateId();
        // The template's first doc has two fields. The fill below supplies values for f1 and f2.
        assertEquals(2, fadada.getSignTemplateDetail(templateId, null, null, openCorpId).getData().getDocs().get(0).getDocFields().size());
        // no sign tasks bought: none is made (the refusal carries no data) and none can be filled
        assertEquals(0L, fadada.getUsageAvailablenum(openCorpId));
        assertNull(fadada.createSignTaskWithTemplate(templateId, "合同", openCorpId, Collections.emptyList()));
        assertFalse(fadada.fillFieldValues("unknown", Arrays.asList(field("f1", "NO.1"), field("f2", "张三"))));

        // Buys 2 sign tasks for this openCorpId through the test server at qyapi.api.url.
        try (InputStream in = new URL(stubUrl + "/stub/fadada/purchase?num=2&openCorpId=" + openCorpId).openStream()) {
            in.read();
        }
        String taskId = fadada.createSignTaskWithTemplate(templateId, "合同", openCorpId, Collections.emptyList());
        // Creating one task used one of the two bought: 2 - 1 = 1.
        assertEquals(1L, fadada.getUsageAvailablenum(openCorpId));
        assertTrue(fadada.fillFieldValues(taskId, Arrays.asList(field("f1", "NO.1"), field("f2", "张三"))));
        // filled and auto-started: no second start, no more filling
        assertFalse(fadada.startSignTask(taskId));
        assertFalse(fadada.fillFieldValues(taskId, Collections.singletonList(field("f1", "NO.2"))));
        // The owner's download URL embeds the task id.
        assertTrue(fadada.getOwnerDownloadUrl(openCorpId, taskId).contains(taskId));
        assertNotNull(fadada.getArchivesManageUrl(openCorpId));
        assertNotNull(fadada.getTemplateManageUrl(openCorpId));
        assertNotNull(fadada.getCorpEntityManageUrl(openCorpId));

        // An id that was never authorized has no corp data at all, rather than an unauthorized
        // status.
        assertNull(fadada.getCorpInfo("never" + clientCorpId).getData());
        assertFalse(fadada.startSignTask("unknown"));
    }

    /**
     * Builds a value for field id on doc "1", the doc id the fills above use.
     */
    static DocFieldValueInfo field(String id, String value) {
        DocFieldValueInfo f = new DocFieldValueInfo();
        f.setDocId("1");
        f.setFieldId(id);
        f.setFieldValue(value);
        return f;
    }
}
