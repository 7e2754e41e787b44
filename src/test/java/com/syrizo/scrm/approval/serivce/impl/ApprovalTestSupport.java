/*
 * Base class of the approval tests. Before each test it inserts a business customer keyed by a
 * random uid and logs in a user of it, and after each test it clears the login. Helpers insert an
 * approval secret row whose token has already expired, create OA templates by posting to the
 * endpoint under qyapi.api.url, call the template service's setTemplate, and read a stored
 * template's control back by title. Others list the corp's approvals from that endpoint and the
 * biz's flow instances, so tests can compare what was sent with what was stored.
 */
package com.syrizo.scrm.approval.serivce.impl;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.approval.dto.TemplateConfigRespDto;
import com.syrizo.scrm.approval.dto.TemplateDetailReq;
import com.syrizo.scrm.approval.serivce.FlowTemplateDetailService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.approval.entity.CorpApproveToken;
import com.syrizo.scrm.dal.approval.entity.FlowInstDetail;
import com.syrizo.scrm.dal.approval.mapper.CorpApproveTokenMapper;
import com.syrizo.scrm.dal.approval.mapper.FlowInstDetailMapper;
import com.syrizo.scrm.dal.approval.mapper.FlowTemplateDetailMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import cn.mirevo.wework.sdk.entity.oa.TemplateDetailResp;
import cn.mirevo.wework.sdk.entity.oa.TemplateProperty;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.client.RestTemplate;

/** A biz of its own with a logged-in user; approval templates made on the OA stand-in, as a corp's admin makes them. */
abstract class ApprovalTestSupport {
    @Autowired FlowTemplateDetailService flowTemplateDetailService;
    @Autowired FlowTemplateDetailMapper flowTemplateDetailMapper;
    @Autowired FlowInstDetailMapper flowInstDetailMapper;
    @Autowired CorpApproveTokenMapper approveTokenMapper;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    /**
     * Base of the OA template and approval endpoints used by template() and approvals().
     */
    @Value("${qyapi.api.url}") String apiUrl;

    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    String corpId;
    Long bizId;
    CurrentUserInfo user;

    @BeforeEach
    void bizAndLogin() {
        BusinessCustomer biz = new BusinessCustomer();
        biz.setCorpId("wwap" + uid);
        biz.setNum("num" + uid);
        biz.setName("biz-" + uid);
        businessCustomerMapper.insertSelective(biz);
        corpId = biz.getCorpId();
        bizId = biz.getId();
        // The user logged in before each test; login() can be called again to log in another user
        // of the same biz.
        user = login();
    }

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    /** Logs a new user of the biz in. */
    CurrentUserInfo login() {
        CurrentUserInfo info = new CurrentUserInfo();
        // A random id from 1 up to, but not including, Long.MAX_VALUE.
        info.setId(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
        info.setBizId(bizId);
        info.setCorpId(corpId);
        TestLogin.login(redisTemplate, prefix, info);
        return info;
    }

    /** The approval app's secret of the biz, its token not fetched yet. */
    CorpApproveToken secret() {
        CorpApproveToken row = new CorpApproveToken();
        row.setBizId(bizId);
        row.setCorpId(corpId);
        row.setSecret("approve-secret");
        row.setAccessToken("stale");
        // The expire time is one second before now, so the stored token stale is already out of
        // date when the row is inserted.
        row.setExpireTime(new Date(System.currentTimeMillis() - 1000));
        approveTokenMapper.insertSelective(row);
        return row;
    }

    /** Makes a template of Text controls on the stand-in (a title ending in * is required); answers its id. */
    String template(String... titles) {
        List<Map<String, Object>> controls = new ArrayList<>();
        for (String title : titles) {
            Map<String, Object> control = new HashMap<>();
            control.put("control", "Text");
            // A title such as Amount* becomes the title Amount with require 1; replace drops every
            // asterisk, not only a trailing one.
            control.put("title", title.replace("*", ""));
            control.put("require", title.endsWith("*") ? 1 : 0);
            controls.add(control);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("corpid", corpId);
        body.put("template_name", "tpl-" + uid);
        body.put("controls", controls);
        // The body is sent as UTF-8 JSON bytes, and the answer's template_id field is returned as
        // text.
        return new RestTemplate().postForObject(apiUrl + "/stub/wework/oa/template", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8), JsonNode.class).get("template_id").asText();
    }

    TemplateConfigRespDto setTemplate(String templateId, Integer updateTemplateInfo) {
        TemplateDetailReq req = new TemplateDetailReq();
        req.setTemplateId(templateId);
        // Template type is always 1; updateTemplateInfo is passed on as given, null included.
        req.setTemplateType(1);
        req.setUpdateTemplateInfo(updateTemplateInfo);
        return flowTemplateDetailService.setTemplate(req);
    }

    /** The stored template's control of a title. */
    TemplateProperty control(String templateId, String title) {
        // Parses the stored template info JSON and returns the first control whose first title
        // text equals the title, or null when none matches.
        TemplateDetailResp info = JSON.parseObject(flowTemplateDetailMapper.selectByTmeplateId(bizId, templateId).getTemplateInfo(),
                TemplateDetailResp.class);
        return info.getTemplateContent().getControls().stream().map(c -> c.getProperty())
                .filter(p -> p.getTitle().get(0).getText().equals(title)).findFirst().orElse(null);
    }

    /** The approvals the corp started on the stand-in, oldest first. */
    JsonNode approvals() {
        // The corp id fills the {c} URI variable.
        return new RestTemplate().getForObject(apiUrl + "/stub/wework/oa/approvals?corpid={c}", JsonNode.class, corpId);
    }

    List<FlowInstDetail> instances() {
        // The probe carries only the biz id, so the rows are those the mapper matches on that id.
        FlowInstDetail probe = new FlowInstDetail();
        probe.setBizId(bizId);
        return flowInstDetailMapper.select(probe);
    }
}
