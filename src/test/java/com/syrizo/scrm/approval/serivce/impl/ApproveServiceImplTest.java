/*
 * Spring Boot tests for ApproveService.startApproval in its two forms: a wrapper that names fields
 * by title and gives plain user ids, and a fully built platform request passed with the bizId.
 * Each test first calls secret() and stores a template through setTemplate. It then checks the
 * JSON nodes that approvals() returns and the FlowInstDetail rows that instances() returns. The
 * refusal cases assert that neither list grew, so each check they hit runs before any send or
 * record.
 */
package com.syrizo.scrm.approval.serivce.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.wework.sdk.api.req.ApplyData;
import cn.mirevo.wework.sdk.api.req.ApplyEventReq;
import cn.mirevo.wework.sdk.api.req.Content;
import cn.mirevo.wework.sdk.api.req.NodeApprover;
import cn.mirevo.wework.sdk.entity.oa.TemplateProperty;
import cn.mirevo.wework.sdk.entity.oa.Value;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.approval.dto.StartApprovalReqWrapper;
import com.syrizo.scrm.approval.serivce.ApproveService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.approval.entity.FlowInstDetail;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Approvals are started on WeChat Work against the biz's stored template, and each one is recorded. */
@SpringBootTest(classes = Main.class)
class ApproveServiceImplTest extends ApprovalTestSupport {
    @Autowired ApproveService approveService;

    /**
     * Builds a Content that carries only a field title and a text value, with no id and no control
     * set; the first test shows the service fills the id from the stored template's control.
     */
    static Content content(String name, String text) {
        Content content = new Content();
        content.setName(name);
        Value value = new Value();
        value.setText(text);
        content.setValue(value);
        return content;
    }

    /**
     * Wraps the contents in a start request for the shared bizId, with creator u1 and the single
     * approver u2; Arrays.asList gives a fixed-size list.
     */
    StartApprovalReqWrapper wrapper(String templateId, Content... contents) {
        StartApprovalReqWrapper req = new StartApprovalReqWrapper();
        req.setBizId(bizId);
        req.setTemplateId(templateId);
        req.setCreatorUserId("u1");
        req.setNodeApprover(Collections.singleton("u2"));
        req.setContents(Arrays.asList(contents));
        return req;
    }

    /**
     * Only the required field is given and the optional second field is left out, yet the call
     * still succeeds and yields the sp_no used in every check below.
     */
    @Test
    void approvalIsStartedFromTheStoredTemplateAndRecorded() {
        secret();
        String templateId = template("客户名称*", "备注");
        setTemplate(templateId, null);
        String spNo = approveService.startApproval(wrapper(templateId, content("客户名称", "张三")));

        JsonNode approval = approvals().get(0);
        assertEquals(spNo, approval.get("sp_no").asText());
        assertEquals("u1", approval.get("creator_userid").asText());
        assertEquals("u2", approval.at("/approver/0/userid/0").asText());
        // A value of 0 here goes with the approver u2 from the request appearing in the approver
        // list.
        assertEquals(0, approval.get("use_template_approver").asInt());
        assertEquals(control(templateId, "客户名称").getId(), approval.at("/apply_data/contents/0/id").asText());
        assertEquals("张三", approval.at("/apply_data/contents/0/value/text").asText());

        List<FlowInstDetail> instances = instances();
        assertEquals(1, instances.size());
        assertEquals(spNo, instances.get(0).getSpNo());
        assertEquals(templateId, instances.get(0).getTemplateId());
        assertEquals(user.getId(), instances.get(0).getCreateBy());
        // The stored row keeps both sides of the call: param holds the submitted value and resp
        // holds the reply that contained the sp_no.
        assertTrue(instances.get(0).getParam().contains("张三"));
        assertTrue(instances.get(0).getResp().contains(spNo));
    }

    @Test
    void missingRequiredValueOrTemplateIsRefusedBeforeWeChatWork() {
        secret();
        String templateId = template("客户名称*", "备注");
        setTemplate(templateId, null);
        // The first case leaves the required field out entirely and the second gives only
        // whitespace; both get the same message, so a blank value counts as missing.
        assertEquals("客户名称为必填字段,不能为空", assertThrows(IllegalArgumentException.class,
                () -> approveService.startApproval(wrapper(templateId, content("备注", "x")))).getMessage());
        assertEquals("客户名称为必填字段,不能为空", assertThrows(IllegalArgumentException.class,
                () -> approveService.startApproval(wrapper(templateId, content("客户名称", " ")))).getMessage());
        // A template id made unique with uid has no stored row, so it fails as a BusinessException
        // rather than an argument error.
        assertEquals("流程模板未配置", assertThrows(BusinessException.class,
                () -> approveService.startApproval(wrapper("none" + uid, content("客户名称", "张三")))).getMessage());
        // Both lists are still empty, so none of the three refusals reached the send or the record
        // step.
        assertEquals(0, approvals().size());
        assertEquals(0, instances().size());
    }

    @Test
    void builtRequestIsCheckedSentAndItsRefusalIsABusinessError() {
        secret();
        String templateId = template("客户名称*");
        setTemplate(templateId, null);
        // The request is built by hand with the control type and id read from the stored template,
        // so this overload receives them ready.
        TemplateProperty control = control(templateId, "客户名称");
        Content content = content("客户名称", "李四");
        content.setControl(control.getControl());
        content.setId(control.getId());
        ApplyEventReq req = new ApplyEventReq();
        req.setTemplateId(templateId);
        req.setCreatorUserId("u1");
        NodeApprover approver = new NodeApprover();
        approver.setAttr(1);
        approver.setUserId(Collections.singleton("u3"));
        req.setNodeApprover(Collections.singletonList(approver));
        ApplyData data = new ApplyData();
        data.setContents(Collections.singletonList(content));
        req.setApplyData(data);

        String spNo = approveService.startApproval(bizId, req);
        assertEquals(spNo, approvals().get(0).get("sp_no").asText());
        assertEquals("u3", approvals().get(0).at("/approver/0/userid/0").asText());
        assertEquals(spNo, instances().get(0).getSpNo());

        // An empty approver list is refused with an argument error before anything is sent.
        req.setNodeApprover(Collections.emptyList());
        assertEquals("流程审批人不能为空", assertThrows(IllegalArgumentException.class,
                () -> approveService.startApproval(bizId, req)).getMessage());

        // The value under an id that is not the required control's: WeChat Work refuses, nothing more is recorded.
        req.setNodeApprover(Collections.singletonList(approver));
        content.setId("Text-0");
        BusinessException e = assertThrows(BusinessException.class, () -> approveService.startApproval(bizId, req));
        // The platform's refusal surfaces as PARAM_ERROR, and its error code is kept in the
        // message.
        assertEquals(CommonErrorCode.PARAM_ERROR, e.getErrorCode());
        assertTrue(e.getMessage().contains("301024"), e.getMessage());
        // Both counts stay at one, the row from the first successful call, so a refused send
        // leaves no new record.
        assertEquals(1, approvals().size());
        assertEquals(1, instances().size());
    }
}
