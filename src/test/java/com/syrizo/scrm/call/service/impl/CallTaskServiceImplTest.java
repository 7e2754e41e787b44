/*
 * Exercises the call-task service against the database, Redis and the partner API at
 * qyapi.api.url. Each test gets a fresh merchant and a logged-in user called boss from merchant(),
 * and helpers add users, customer lists and task requests. Manual tasks of type 0 are split among
 * executors, extended, handed on and rebuilt from a cached batch. Voice tasks of type 2 are run by
 * executeVoiceTask, whose results the tests poll for. A scheduled task is released by send, and
 * progress, notices, CRM detection, detail cleanup and the xlsx phone import are checked.
 */
package com.syrizo.scrm.call.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.call.dto.req.CallTaskReqDto;
import com.syrizo.scrm.call.dto.resp.CallTaskRespDto;
import com.syrizo.scrm.call.service.CallTaskService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.call.entity.CallMember;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.entity.CallTask;
import com.syrizo.scrm.dal.call.entity.CallTaskDetail;
import com.syrizo.scrm.dal.call.entity.CallVoiceMaterial;
import com.syrizo.scrm.dal.call.mapper.CallMemberMapper;
import com.syrizo.scrm.dal.call.mapper.CallVoiceMaterialMapper;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskDetailMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskMapper;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.dal.system.entity.Package;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dal.sms.mapper.PartnerInfoMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.client.RestTemplate;

/** Call tasks: manual tasks shared among their executors and handed on, voice tasks called through the partner API. */
@SpringBootTest(classes = Main.class)
class CallTaskServiceImplTest {
    /**
     * The service under test; the mappers seed rows and read state back directly.
     */
    @Autowired CallTaskService service;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired UserMapper userMapper;
    @Autowired CallMemberMapper callMemberMapper;
    @Autowired CallTaskMapper callTaskMapper;
    @Autowired CallTaskDetailMapper callTaskDetailMapper;
    @Autowired CallRecordMapper callRecordMapper;
    @Autowired PartnerInfoMapper partnerInfoMapper;
    @Autowired PackageMapper packageMapper;
    @Autowired CallVoiceMaterialMapper callVoiceMaterialMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${qyapi.api.url}") String stubUrl;

    /**
     * Per-test state set by merchant(): the merchant, the login info and the user row behind it.
     */
    BusinessCustomer biz;
    CurrentUserInfo me;
    User boss;

    @BeforeEach
    void merchant() {
        biz = new BusinessCustomer();
        // A random corpId keeps this test's users, tasks and details apart from other runs.
        biz.setCorpId("wwct" + UUID.randomUUID().toString().substring(0, 12));
        biz.setName("call task");
        biz.setType(1);
        biz.setStatus(1);
        biz.setIsDeleted(0);
        businessCustomerMapper.insertSelective(biz);
        me = new CurrentUserInfo();
        // boss is a real user of the merchant and its id becomes the login id, so tasks created in
        // the tests are created by boss.
        boss = user("boss");
        me.setId(boss.getId());
        me.setBizId(biz.getId());
        me.setCorpId(biz.getCorpId());
        me.setName("boss");
        TestLogin.login(redisTemplate, prefix, me);
    }

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    /**
     * Tasks name executors by this random num, while the details store the user's id.
     */
    private User user(String name) {
        User u = new User();
        u.setBizId(biz.getId());
        u.setCorpId(biz.getCorpId());
        u.setNum("u" + UUID.randomUUID().toString().substring(0, 12));
        u.setName(name);
        u.setIsDeleted(0);
        userMapper.insertSelective(u);
        return u;
    }

    /**
     * One customer per phone, named after that phone; no other customer fields are set.
     */
    private static List<CustomerDto> customers(String... phones) {
        List<CustomerDto> list = new ArrayList<>();
        for (String phone : phones) {
            CustomerDto c = new CustomerDto();
            c.setPhone(phone);
            c.setName("客户" + phone);
            list.add(c);
        }
        return list;
    }

    /**
     * 10,000,000 plus a value from 0 to 89,999,999 always has eight digits, so the result is an
     * 11-digit number, e.g. 10,000,000 + 5 gives 13910000005.
     */
    private static String mobile() {
        return "139" + (10_000_000 + ThreadLocalRandom.current().nextInt(90_000_000));
    }

    /**
     * A non-null callTaskId adds the customers to that existing task instead of creating a new
     * one, as the second create in the manual test shows.
     */
    private CallTaskReqDto task(int type, Long callTaskId, List<CustomerDto> customers) {
        CallTaskReqDto req = new CallTaskReqDto();
        req.setType(type);
        req.setCallTaskId(callTaskId);
        req.setName("task " + type);
        req.setSource("test");
        req.setCustomers(customers);
        req.setSmsNotice(0);
        return req;
    }

    private List<CallTaskDetail> details(Long taskId) {
        return callTaskDetailMapper.select(CallTaskDetail.builder().callTaskId(taskId).build());
    }

    @Test
    void manualTaskSharesCustomersAmongExecutorsAndHandsThemOn() {
        User a = user("a");
        User b = user("b");
        String p1 = mobile(), p2 = mobile(), p3 = mobile(), p4 = mobile();
        CallTaskReqDto req = task(0, null, customers(p1, p2, p3));
        req.setUserIds(Arrays.asList(a.getNum(), boss.getNum()));
        Long taskId = service.create(req);
        // Both executors received customers; the exact split is not checked, so later counts go
        // through mine.
        assertEquals(new HashSet<>(Arrays.asList(a.getId(), boss.getId())), details(taskId).stream().map(CallTaskDetail::getUserId).collect(Collectors.toSet()));
        // A five-digit phone is refused by the phone format check.
        CallTaskReqDto bad = task(0, null, customers("12345"));
        bad.setUserIds(req.getUserIds());
        assertEquals("手机号不规范", assertThrows(IllegalArgumentException.class, () -> service.create(bad)).getMessage());

        // more customers for the task: a known phone is not added twice
        service.create(task(0, taskId, customers(p1, p4)));
        // p1 is already in the task, so only p4 is added: 3 + 1 = 4 details.
        assertEquals(4, details(taskId).size());

        CallTaskReqDto query = new CallTaskReqDto();
        query.setType(0);
        assertTrue(service.list(query).stream().anyMatch(t -> t.getCallTaskId().equals(taskId)));
        query.setCallTaskId(taskId);
        // a user sees the customers of the executors it manages: its own
        List<CallTaskRespDto> detail = service.detail(query);
        // mine counts boss's details, and detail must return exactly those whatever the split was.
        long mine = details(taskId).stream().filter(d -> d.getUserId().equals(boss.getId())).count();
        assertEquals(mine, detail.size());
        // The statistic counts all 4 customers of the task, not only boss's.
        assertEquals(4, service.taskDetailStatistic(query).getCustomerCount().intValue());
        Long detailId = detail.get(0).getCallTaskDetailId();
        CallTaskReqDto one = new CallTaskReqDto();
        one.setDetailId(detailId);
        // Fetching one customer by detail id returns the same phone that detail listed.
        assertEquals(detail.get(0).getCustomerPhone(), service.customerDetail(one).getCustomerPhone());

        // handing on needs an enabled, validated member
        CallTaskReqDto transfer = new CallTaskReqDto();
        transfer.setCallTaskId(taskId);
        transfer.setCallTaskDetailId(detail.stream().map(CallTaskRespDto::getCallTaskDetailId).collect(Collectors.toList()));
        transfer.setUserId(b.getNum());
        // b has no call member row yet, so the transfer is refused.
        assertEquals("执行成员无效", assertThrows(IllegalArgumentException.class, () -> service.transfer(transfer)).getMessage());
        // A member row for b with enable 1 and validate 1 is what lets the transfer through.
        callMemberMapper.insertSelective(CallMember.builder().bizId(biz.getId()).userId(b.getId()).phone(mobile()).enable(1).validate(1).build());
        service.transfer(transfer);
        // boss's details now belong to b and carry b's name, while a keeps the rest, 4 - mine.
        assertEquals(mine, details(taskId).stream().filter(d -> d.getUserId().equals(b.getId()) && "b".equals(d.getUserName())).count());
        assertEquals(4 - mine, details(taskId).stream().filter(d -> d.getUserId().equals(a.getId())).count());

        // the chosen customers, cached under a batch id, make a new task
        CallTaskReqDto chosen = new CallTaskReqDto();
        chosen.setCallTaskDetailId(transfer.getCallTaskDetailId());
        CallTaskReqDto again = task(0, null, null);
        // phoneBatchId caches the chosen details and returns a batch id; a create with that batch
        // and no customer list builds the new task from them, giving mine details, all assigned to
        // a.
        again.setBatchId(service.phoneBatchId(chosen).getBatchId());
        again.setUserIds(Arrays.asList(a.getNum()));
        assertEquals(mine, details(service.create(again)).size());
    }

    @Test
    void voiceTaskCallsEachCustomerAndFailsTooLongText() throws Exception {
        // Partner credentials for the merchant, used by the voice tasks below.
        partnerInfoMapper.insertSelective(PartnerInfo.builder().bizId(biz.getId()).corpId(biz.getCorpId())
                .partnerId("ct" + biz.getId()).partnerKey("k").build());
        String p1 = mobile(), p2 = mobile();
        CallTaskReqDto req = task(2, null, customers(p1, p2));
        req.setVoiceContentType(1);
        // Content type 1 is plain text; the placeholder is filled per customer, as the Base64
        // check below shows.
        req.setVoiceContent("您好{客户名称}");
        Long taskId = service.create(req);
        CallTaskReqDto longReq = task(2, null, customers(mobile()));
        longReq.setVoiceContentType(1);
        // 201 characters; this detail ends at status 4, while the short texts end at 1.
        longReq.setVoiceContent(StringUtils.repeat("长", 201));
        Long longId = service.create(longReq);
        // a task reading a material's text, and one whose material is gone
        CallVoiceMaterial material = new CallVoiceMaterial();
        material.setNum("vm" + biz.getId());
        material.setBizId(biz.getId());
        material.setName("m");
        material.setType(1);
        material.setContent("号码{手机号}");
        material.setIsDeleted(0);
        material.setCreateBy(me.getId());
        callVoiceMaterialMapper.insertSelective(material);
        String pm = mobile();
        CallTaskReqDto byMaterial = task(2, null, customers(pm));
        // Content type 3 takes a material num as content, and the material's text with its phone
        // placeholder is sent.
        byMaterial.setVoiceContentType(3);
        byMaterial.setVoiceContent(material.getNum());
        Long materialId = service.create(byMaterial);
        // The same request with a num no material has; its detail ends at status 5.
        byMaterial.setVoiceContent("gone");
        Long goneId = service.create(byMaterial);

        // The calls finish after executeVoiceTask returns, so the loop polls for up to 30 s until
        // none of the four tasks' details is still at status 0.
        service.executeVoiceTask();
        long until = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < until
                && (details(taskId).stream().anyMatch(d -> d.getVoiceTaskStatus() == 0) || details(longId).get(0).getVoiceTaskStatus() == 0
                || details(goneId).get(0).getVoiceTaskStatus() == 0 || details(materialId).get(0).getVoiceTaskStatus() == 0)) {
            Thread.sleep(300);
        }
        assertEquals(4, details(longId).get(0).getVoiceTaskStatus().intValue());
        assertEquals(5, details(goneId).get(0).getVoiceTaskStatus().intValue());
        // The partner side keeps each call by session id; data.text is the Base64 of the UTF-8
        // text sent, here the material text with the customer's phone filled in.
        JsonNode byText = new RestTemplate().getForObject(stubUrl + "/stub/bjy/call/call?session_id={s}", JsonNode.class,
                details(materialId).get(0).getApiCallId());
        assertEquals("号码" + pm, new String(Base64.getDecoder().decode(byText.path("data").path("text").asText()), StandardCharsets.UTF_8));
        for (CallTaskDetail d : details(taskId)) {
            assertEquals(1, d.getVoiceTaskStatus().intValue());
            CallRecord record = callRecordMapper.selectByPrimaryKey(d.getLastCallRecordId());
            assertEquals(d.getApiCallId(), record.getApiCallId());
            // The record keeps the unfilled template in voiceUrl, while the text actually sent had
            // the customer's name put in.
            assertEquals("您好{客户名称}", record.getVoiceUrl());
            JsonNode call = new RestTemplate().getForObject(stubUrl + "/stub/bjy/call/call?session_id={s}", JsonNode.class, d.getApiCallId());
            assertEquals("您好" + d.getName(), new String(Base64.getDecoder().decode(call.path("data").path("text").asText()), StandardCharsets.UTF_8));
        }
        CallTaskReqDto query = task(2, taskId, null);
        assertEquals(2, service.taskDetailStatistic(query).getCustomerCount().intValue());
        CallTaskReqDto option = new CallTaskReqDto();
        option.setSource("test");
        option.setType(2);
        // With source test and type 2, the four voice tasks of this merchant are listed; a
        // material task shows the material text in its voiceContent.
        List<CallTaskRespDto> options = service.taskOption(option);
        assertEquals(4, options.size());
        assertTrue(options.stream().anyMatch(o -> o.getCallTaskId().equals(materialId) && o.getVoiceContent().contains("号码{手机号}")));
        MockHttpServletResponse export = new MockHttpServletResponse();
        service.detailExport(query, export);
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(export.getContentAsByteArray())).getSheetAt(0);
        // getLastRowNum is zero-based: a header row plus one row for each of the two customers,
        // with the phone in column 1.
        assertEquals(2, sheet.getLastRowNum());
        assertEquals("手机号", sheet.getRow(0).getCell(1).getStringCellValue());
        assertTrue(Arrays.asList(p1, p2).contains(sheet.getRow(1).getCell(1).getStringCellValue()));

        String num = callTaskMapper.selectByPrimaryKey(taskId).getNum();
        // cancel finds the task by num and sets its status to 2; an unknown num is refused.
        service.cancel(num);
        assertEquals(2, callTaskMapper.selectByPrimaryKey(taskId).getStatus().intValue());
        assertEquals("任务不存在", assertThrows(IllegalArgumentException.class, () -> service.cancel("no" + num)).getMessage());
    }

    /** The scheduled run recalculates the progress of a voice task whose waiting customers are none of them due yet. */
    @Test
    void voiceTaskWithNothingDueStillHasItsProgressRecalculated() throws Exception {
        CallTaskReqDto req = task(2, null, customers(mobile(), mobile()));
        req.setVoiceContentType(1);
        req.setVoiceContent("您好");
        // Planned to finish an hour from now; the second detail stays uncalled after the run, as
        // checked at the end.
        req.setPlanCompleteTime(new Date(System.currentTimeMillis() + 3_600_000));
        Long taskId = service.create(req);
        CallTaskDetail called = details(taskId).get(0);
        // One of the two details is marked called by hand, so the expected progress is 1 of 2,
        // shown as 50 percent.
        called.setVoiceTaskStatus(1);
        callTaskDetailMapper.updateByPrimaryKeySelective(called);

        service.executeVoiceTask();
        CallTaskReqDto query = task(2, taskId, null);
        long until = System.currentTimeMillis() + 15_000;
        // The progress is recalculated after executeVoiceTask returns, so the loop polls for up to
        // 15 s.
        while (System.currentTimeMillis() < until && service.taskDetailStatistic(query).getCallProgress() != 50D) {
            Thread.sleep(300);
        }
        assertEquals(50D, service.taskDetailStatistic(query).getCallProgress());
        assertEquals(0, details(taskId).get(1).getVoiceTaskStatus().intValue());
    }

    @Test
    void scheduledTaskIsSentAtItsTimeAndImportKeepsValidPhonesOnce() throws Exception {
        User a = user("a");
        CallTaskReqDto req = task(0, null, customers(mobile(), mobile()));
        req.setUserIds(Arrays.asList(a.getNum()));
        req.setSendType(1);
        // Send type 1 with a send time a minute in the past: the task is created at status 0 and
        // send() moves it to 1.
        req.setSendTime(new Date(System.currentTimeMillis() - 60_000));
        Long taskId = service.create(req);
        assertEquals(0, callTaskMapper.selectByPrimaryKey(taskId).getStatus().intValue());
        service.send();
        assertEquals(1, callTaskMapper.selectByPrimaryKey(taskId).getStatus().intValue());
        CallTaskReqDto stats = new CallTaskReqDto();
        stats.setCallTaskIds(Arrays.asList(taskId));
        assertEquals(2, service.taskDetailStatisticList(stats).get(0).getCustomerCount().intValue());
        CallTaskDetail called = details(taskId).get(0);
        // A call record id on one of the two details makes updateProgress store 0.5; the task
        // keeps a fraction, while taskDetailStatistic reports percent.
        called.setLastCallRecordId(1L);
        callTaskDetailMapper.updateByPrimaryKeySelective(called);
        service.updateProgress(taskId);
        assertEquals(0.5, callTaskMapper.selectByPrimaryKey(taskId).getProgress(), 0.001);
        CallTaskReqDto notice = new CallTaskReqDto();
        notice.setCallTaskId(taskId);
        notice.setUser(a.getId());
        // a is only a user row, and notice refuses it with the not-a-corp-member message.
        assertEquals("执行人不是企业成员，无法发送提醒", assertThrows(RuntimeException.class, () -> service.notice(notice)).getMessage());

        // a merchant has the CRM when one of its packages belongs to it
        assertFalse(service.isOpenCrm());
        Package crm = new Package();
        crm.setName("crm");
        crm.setSystemId(2L);
        packageMapper.insertSelective(crm);
        // pkgIds is a comma list; the "x" entry matches no package, and the crm package with
        // systemId 2 turns isOpenCrm true.
        biz.setPkgIds("x," + crm.getId());
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
        assertTrue(service.isOpenCrm());
        // Both of the task's details are removed here, including the one with a call record id
        // set.
        service.deleteUnUsedTaskDetail(callTaskMapper.selectByPrimaryKey(taskId));
        assertEquals(0, details(taskId).size());

        String p = mobile();
        XSSFWorkbook wb = new XSSFWorkbook();
        // Header, p twice with different names, a five-digit phone and an empty one: only the
        // first p row survives, so invalid or empty phones are dropped and a repeated phone keeps
        // its first name.
        String[][] rows = {{"手机号（必填）", "姓名"}, {p, "甲"}, {p, "乙"}, {"12345", "丙"}, {"", "丁"}};
        Sheet sheet = wb.createSheet();
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < 2; c++) {
                row.createCell(c).setCellValue(rows[r][c]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        List<CustomerDto> imported = service.importExcelFile(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, imported.size());
        assertEquals("甲", imported.get(0).getName());
    }
}
