/*
 * Checks SmsTemplateService: adding a template stores it with its use scopes and a remote template
 * id for audit. updateAuditStatus copies audit results, which the tests set with stub, into
 * auditStatus (0 waiting, 1 approved, 2 rejected). The option list keeps approved templates whose
 * scope covers the logged-in user. Changing content replaces the remote template, while other
 * edits keep it. Deletion is soft and clears scopes. Two maintenance jobs are also covered:
 * backfill, which turns signature ids into names, and templateUpload, which uploads templates that
 * have no remote id.
 */
package com.syrizo.scrm.sms.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.sms.entity.SmsTemplate;
import com.syrizo.scrm.dal.sms.entity.SmsTemplateUseScope;
import com.syrizo.scrm.dal.sms.mapper.SmsTemplateMapper;
import com.syrizo.scrm.dal.sms.mapper.SmsTemplateUseScopeMapper;
import com.syrizo.scrm.sms.dto.SmsTemplateOptionRespDto;
import com.syrizo.scrm.sms.dto.SmsTemplateReqDto;
import com.syrizo.scrm.sms.dto.SmsTemplateRespDto;
import com.syrizo.scrm.sms.service.SmsTemplateService;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** SmsTemplateServiceImpl: templates uploaded to the SMS stand-in for audit, their use scopes, and the audit poll. */
@SpringBootTest(classes = Main.class)
class SmsTemplateServiceImplTest extends SmsTestSupport {
    @Autowired SmsTemplateService templateService;
    @Autowired SmsTemplateMapper templateMapper;
    @Autowired SmsTemplateUseScopeMapper scopeMapper;

    /**
     * Adds a template through the service, then reads it back by business and name. Names
     * therefore need the uid suffix to stay unique.
     */
    SmsTemplate add(String name, List<String> deptNums, List<String> userNums) {
        SmsTemplateReqDto req = new SmsTemplateReqDto();
        req.setName(name);
        req.setContent("content of " + name);
        req.setSignatureId("Sig");
        req.setDeptIds(deptNums);
        req.setUserIds(userNums);
        req.setAcquisitionLinkIds(Collections.singletonList("L1"));
        templateService.addTemplate(req);
        return templateMapper.selectOne(SmsTemplate.builder().bizId(bizId).name(name).build());
    }

    List<SmsTemplateUseScope> scopes(SmsTemplate t) {
        return scopeMapper.select(scope(t.getId()));
    }

    /**
     * Query object matching the live (isDeleted 0) scopes of one template.
     */
    static SmsTemplateUseScope scope(Long templateId) {
        SmsTemplateUseScope s = new SmsTemplateUseScope();
        s.setSmsTemplateId(templateId);
        s.setIsDeleted(0);
        return s;
    }

    /**
     * Sets the audit state that the next updateAuditStatus poll will see for the template's remote
     * id.
     */
    void audit(SmsTemplate t, int state) {
        stub("template_audit?template_id=" + t.getBjyTemplateId() + "&state=" + state);
    }

    int auditStatus(SmsTemplate t) {
        return templateMapper.selectByPrimaryKey(t.getId()).getAuditStatus();
    }

    @Test
    void addAuditAndList() {
        User other = new User();
        other.setBizId(bizId);
        other.setNum("u" + uid());
        other.setName("other");
        other.setIsDeleted(0);
        userMapper.insertSelective(other);
        // Of one dept and two user nums, "nobody" matches no user. Only two scopes are stored,
        // dept with fkType 2 first and user with fkType 1 second.
        SmsTemplate t = add("t" + uid(), Collections.singletonList(dept.getNum()), Arrays.asList(other.getNum(), "nobody"));
        assertEquals(0, t.getAuditStatus());
        // Acquisition link ids are stored as a JSON array string.
        assertEquals("[\"L1\"]", t.getWeworkAcquisitionLinks());
        assertEquals(Arrays.asList(2, 1), scopes(t).stream().map(SmsTemplateUseScope::getFkType).collect(Collectors.toList()));
        assertEquals(Arrays.asList(dept.getId(), other.getId()), scopes(t).stream().map(SmsTemplateUseScope::getFkId).collect(Collectors.toList()));

        // Polling before any audit result leaves the status at 0.
        templateService.updateAuditStatus();
        assertEquals(0, auditStatus(t));
        audit(t, 1);
        templateService.updateAuditStatus();
        assertEquals(1, auditStatus(t));

        SmsTemplateReqDto req = new SmsTemplateReqDto();
        req.setPageDto(page(1, 10));
        List<SmsTemplateRespDto> list = templateService.templateList(req);
        assertEquals(1, list.size());
        assertEquals(1, req.getPageDto().getCount());
        // The list resolves scope ids back to num and name pairs.
        assertEquals(Collections.singletonList(new StrIdAndNameDto(dept.getNum(), "dept")), list.get(0).getDepts());
        assertEquals(Collections.singletonList(new StrIdAndNameDto(other.getNum(), "other")), list.get(0).getUsers());
        assertEquals(Collections.singletonList("L1"), list.get(0).getAcquisitionLinkIds());
    }

    @Test
    void optionListKeepsApprovedTemplatesInTheUsersScope() {
        // The test builds one template for each case: no scope (open), the test dept, the user, a
        // far org, left unaudited, and rejected. Only the first four are approved.
        SmsTemplate open = add("open" + uid(), null, null);
        SmsTemplate parentDept = add("dept" + uid(), Collections.singletonList(dept.getNum()), null);
        SmsTemplate mine = add("mine" + uid(), null, Collections.singletonList(user.getNum()));
        SmsTemplate elsewhere = add("else" + uid(), Collections.singletonList(org(0L, "far").getNum()), null);
        SmsTemplate waiting = add("wait" + uid(), null, null);
        SmsTemplate rejected = add("rej" + uid(), null, null);
        for (SmsTemplate t : Arrays.asList(open, parentDept, mine, elsewhere)) {
            audit(t, 1);
        }
        audit(rejected, 2);
        templateService.updateAuditStatus();
        assertEquals(2, auditStatus(rejected));
        assertEquals(0, auditStatus(waiting));

        List<SmsTemplateOptionRespDto> options = templateService.optionList();
        // The far-org template is out of the user's scope. Waiting and rejected templates are
        // dropped too. The rest come newest first.
        assertEquals(Arrays.asList(mine.getId(), parentDept.getId(), open.getId()),
                options.stream().map(SmsTemplateOptionRespDto::getId).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("L1"), options.get(0).getAcquisitionLinkIds());
    }

    @Test
    void modifyAndDelete() {
        SmsTemplate t = add("t" + uid(), Collections.singletonList(dept.getNum()), null);
        audit(t, 1);
        templateService.updateAuditStatus();

        // Same content: the approved remote template stays; the scope is replaced.
        SmsTemplateReqDto req = new SmsTemplateReqDto();
        req.setId(t.getId());
        req.setName("renamed");
        req.setContent(t.getContent());
        req.setSignatureId("Sig2");
        req.setUserIds(Collections.singletonList(user.getNum()));
        templateService.modTemplate(req);
        SmsTemplate same = templateMapper.selectByPrimaryKey(t.getId());
        assertEquals(t.getBjyTemplateId(), same.getBjyTemplateId());
        assertEquals(1, same.getAuditStatus());
        assertEquals("renamed", same.getName());
        assertEquals(Collections.singletonList(user.getId()), scopes(t).stream().map(SmsTemplateUseScope::getFkId).collect(Collectors.toList()));

        // New content: the old remote template is deleted, the new one uploaded and audited again.
        req.setContent("new content");
        // Changing the content gives a new remote id and resets the audit to 0. The stub for the
        // old id then returns null.
        templateService.modTemplate(req);
        SmsTemplate changed = templateMapper.selectByPrimaryKey(t.getId());
        assertNotEquals(t.getBjyTemplateId(), changed.getBjyTemplateId());
        assertEquals(0, changed.getAuditStatus());
        assertNull(stub("template_audit?template_id=" + t.getBjyTemplateId() + "&state=1"));

        SmsTemplateReqDto del = new SmsTemplateReqDto();
        del.setId(t.getId());
        // Delete sets isDeleted to 1, removes the scopes and drops the remote template. A request
        // without an id throws.
        templateService.delTemplate(del);
        assertEquals(1, templateMapper.selectByPrimaryKey(t.getId()).getIsDeleted());
        assertTrue(scopes(t).isEmpty());
        assertNull(stub("template_audit?template_id=" + changed.getBjyTemplateId() + "&state=1"));
        assertThrows(IllegalArgumentException.class, () -> templateService.delTemplate(new SmsTemplateReqDto()));
    }

    @Test
    void backfillTurnsSignatureIdsIntoNames() {
        // The signature list holds id and name objects. Backfill rewrites it to a list of names,
        // keeps unitPrice, and turns the template's id s2 into Second.
        binding.setConfigJson("{\"unitPrice\":5,\"signature\":[{\"id\":\"s1\",\"name\":\"First\"},{\"id\":\"s2\",\"name\":\"Second\"}]}");
        bindingsMapper.updateByPrimaryKeySelective(binding);
        SmsTemplate t = add("t" + uid(), null, null);
        t.setSignatureId("s2");
        templateMapper.updateByPrimaryKeySelective(t);

        templateService.backfill();
        assertEquals("{\"unitPrice\":5,\"signature\":[\"First\",\"Second\"]}", bindingsMapper.selectByPrimaryKey(binding.getId()).getConfigJson());
        assertEquals("Second", templateMapper.selectByPrimaryKey(t.getId()).getSignatureId());
    }

    @Test
    void templateUploadSendsTemplatesNotYetUploaded() throws Exception {
        SmsTemplate t = add("t" + uid(), null, null);
        // An empty remote id with status 2 marks the template as not uploaded, which is what
        // templateUpload picks up.
        t.setBjyTemplateId("");
        t.setAuditStatus(2);
        templateMapper.updateByPrimaryKeySelective(t);

        templateService.templateUpload();
        SmsTemplate uploaded = templateMapper.selectByPrimaryKey(t.getId());
        // The upload finishes in the background, so the row is re-read every 200 ms for up to 10
        // seconds. The job's update is then expected to reset audit to 0 and set updateBy to -1.
        for (long end = System.currentTimeMillis() + 10_000; uploaded.getBjyTemplateId().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            uploaded = templateMapper.selectByPrimaryKey(t.getId());
        }
        assertNotEquals("", uploaded.getBjyTemplateId());
        assertEquals(0, uploaded.getAuditStatus());
        assertEquals(-1L, uploaded.getUpdateBy());
    }
}
