/*
 * Tests for storing a biz's approval template with setTemplate and reading it back with
 * getTemplate. The first test checks the stored row and the parsed controls. It then shows that a
 * plain repeat returns the stored row without writing it, and that a forced repeat (second
 * argument 1) rewrites the same row under the newly logged-in user. The second test checks the
 * preconditions: first a missing secret, then an unknown template.
 */
package com.syrizo.scrm.approval.serivce.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.approval.dto.FlowTemplateType;
import com.syrizo.scrm.approval.dto.TemplateConfigRespDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.dal.approval.entity.FlowTemplateDetail;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/** An approval template of the corp is pulled from WeChat Work once with the approval app's token, and kept per biz. */
@SpringBootTest(classes = Main.class)
class FlowTemplateDetailServiceImplTest extends ApprovalTestSupport {

    /**
     * The trailing star given to template() marks a field as required: the starred control reads
     * require 1, and the other control keeps its Text type.
     */
    @Test
    void templateIsPulledOnceAndAgainOnlyWhenAsked() {
        secret();
        String templateId = template("客户名称*", "备注");
        TemplateConfigRespDto set = setTemplate(templateId, null);
        assertEquals(FlowTemplateType.LEAD_ALLOC, set.getFlowTemplateType());
        FlowTemplateDetail row = flowTemplateDetailMapper.selectByPrimaryKey(set.getId());
        assertEquals(corpId, row.getCorpId());
        assertEquals(1, row.getTemplateType());
        assertEquals(user.getId(), row.getCreateBy());
        assertEquals(1, control(templateId, "客户名称").getRequire());
        assertEquals("Text", control(templateId, "备注").getControl());
        assertEquals(set.getId(), flowTemplateDetailService.getTemplate(bizId, templateId).getId());

        // Set again: the stored row is answered, nothing is written.
        CurrentUserInfo other = login();
        assertEquals(set.getId(), setTemplate(templateId, null).getId());
        // updateBy still names the first user, which shows that the unforced set did not write.
        assertEquals(user.getId(), flowTemplateDetailMapper.selectByPrimaryKey(set.getId()).getUpdateBy());

        // Forced: pulled again into the same row.
        assertEquals(set.getId(), setTemplate(templateId, 1).getId());
        FlowTemplateDetail probe = new FlowTemplateDetail();
        probe.setBizId(bizId);
        // A probe on bizId alone finds one row, so the forced pull updated the existing row and
        // did not insert a second.
        assertEquals(1, flowTemplateDetailMapper.select(probe).size());
        assertEquals(other.getId(), flowTemplateDetailMapper.selectByPrimaryKey(set.getId()).getUpdateBy());
    }

    @Test
    void noSecretIsRefusedAndAnUnknownTemplateIsAnError() {
        String templateId = template("客户名称");
        // With no secret stored, the call is refused before any template is looked up.
        assertEquals("请先配置审批流程secret",
                assertThrows(BusinessException.class, () -> setTemplate(templateId, null)).getMessage());
        secret();
        assertEquals("拉取审批模板失败",
                assertThrows(BusinessException.class, () -> setTemplate("none" + uid, null)).getMessage());
        // For an unknown id, getTemplate returns an object whose id is null, not null itself.
        assertNull(flowTemplateDetailService.getTemplate(bizId, "none" + uid).getId());
    }
}
