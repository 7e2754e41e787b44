/*
 * Drives SmsTaskService through task creation, the scheduled-send job, cancellation, receipt
 * callbacks and notice pulls. It also covers content taken from templates or filled per customer
 * with acquisition links, Excel import and export, task lists, details and daily statistics. Each
 * test tops up the business balance with recharge before sending, reads back what went out with
 * sent(phone), and reads results through the mappers. The assertions fix the detail status codes:
 * 0 sent and awaiting a receipt, 1 delivered, 2 failed, 3 waiting for its scheduled time, 4
 * cancelled. Task status 0 means scheduled, 1 sent and 2 cancelled.
 */
package com.syrizo.scrm.sms.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.service.CachePhoneService;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.service.dto.req.ScrmSendSmsReqDto;
import com.syrizo.scrm.common.service.impl.ExternalContactModServiceImplTest;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionLink;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionSharePlan;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionShareRecord;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionLinkMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionSharePlanMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionShareRecordMapper;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.dal.sms.entity.SmsTask;
import com.syrizo.scrm.dal.sms.entity.SmsTaskDetail;
import com.syrizo.scrm.dal.sms.entity.SmsTemplate;
import com.syrizo.scrm.dal.sms.mapper.SmsTaskMapper;
import com.syrizo.scrm.dal.sms.mapper.SmsTemplateMapper;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.mapper.SettingMapper;
import com.syrizo.scrm.sms.dto.SmsTaskDetailRespDto;
import com.syrizo.scrm.sms.dto.SmsTaskReqDto;
import com.syrizo.scrm.sms.dto.SmsTaskRespDto;
import com.syrizo.scrm.sms.service.SmsTaskService;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;

/** SmsTaskServiceImpl: marketing and notice sends through the SMS stand-in, behind its balance, and their receipts. */
@SpringBootTest(classes = Main.class)
class SmsTaskServiceImplTest extends SmsTestSupport {
    @Autowired SmsTaskService taskService;
    @Autowired SmsTaskMapper taskMapper;
    @Autowired SmsTemplateMapper templateMapper;
    @Autowired SettingMapper settingMapper;
    @Autowired CachePhoneService cachePhoneService;
    @Autowired WeworkCustomerAcquisitionLinkMapper linkMapper;
    @Autowired WeworkCustomerAcquisitionSharePlanMapper planMapper;
    @Autowired WeworkCustomerAcquisitionShareRecordMapper recordMapper;
    /**
     * The Kafka bootstrap servers and follow-record topic are used to check that a send publishes
     * a follow record for the phone.
     */
    @Value("${spring.kafka.bootstrap-servers}") String bootstrap;
    @Value("${kafka.topic.follow_record}") String followTopic;

    /**
     * A seven-digit number used as the failing phone: the tests expect its detail to end with
     * status 2 after receipts are read, and it is still charged.
     */
    static final String BAD = "1234567";

    /**
     * Builds an immediate task (sendType 0) with literal text (contentType 1) and signature Sig
     * for the given phones. Calling it with no phones leaves an empty list.
     */
    SmsTaskReqDto task(String content, String... phones) {
        SmsTaskReqDto req = new SmsTaskReqDto();
        req.setReason("r");
        req.setContentType(1);
        req.setContent(content);
        req.setSignatureId("Sig");
        req.setSendType(0);
        req.setPhones(Arrays.asList(phones));
        return req;
    }

    /**
     * sendType 1 with a send time one minute in the past: createTask only stores the task, and the
     * next send() run finds it already due.
     */
    SmsTaskReqDto scheduled(String phone) {
        SmsTaskReqDto req = task("later " + uid(), phone);
        req.setSendType(1);
        req.setSendTime(new Date(System.currentTimeMillis() - 60_000));
        return req;
    }

    /**
     * Collectors.toMap throws on a repeated phone, so this relies on each task holding one detail
     * per phone.
     */
    Map<String, SmsTaskDetail> byPhone(Long taskId) {
        return details(taskId).stream().collect(Collectors.toMap(SmsTaskDetail::getPhone, Function.identity()));
    }

    int tasksOfBiz() {
        return taskMapper.selectCount(SmsTask.builder().bizId(bizId).build());
    }

    @Test
    void createTaskSendsAndCallbackReadsReceipts() {
        // With 10 bought and two phones sent, recharge(0) is expected to report 8. BAD is charged
        // like the good phone.
        recharge(10);
        String good = phone();
        String content = "hello " + uid();
        Long id = taskService.createTask(task(content, good, BAD));
        SmsTask t = taskMapper.selectByPrimaryKey(id);
        // The expected values are task status 1 (sent), total count 2, channel 0, and the
        // logged-in user as creator.
        assertEquals(Arrays.asList(1, 2, 0, user.getId()), Arrays.asList(t.getStatus(), t.getTotalCount(), t.getChannel(), t.getCreateBy()));
        Map<String, SmsTaskDetail> details = byPhone(id);
        assertEquals(0, details.get(good).getStatus());
        // Both details carry the same remote task id, because identical content goes out as one
        // batch. Personalised content gets one id per phone instead.
        assertTrue(StringUtils.isNotBlank(details.get(good).getBjyTaskId()));
        assertEquals(details.get(good).getBjyTaskId(), details.get(BAD).getBjyTaskId());
        JSONArray got = sent(good);
        assertEquals(content, got.getJSONObject(0).getString("content"));
        assertEquals("Sig", got.getJSONObject(0).getString("sms_sign"));
        assertEquals(8, recharge(0));
        // Reads the topic until a record mentioning the phone appears and keeps the last such
        // record. That record must carry the business id.
        String record = ExternalContactModServiceImplTest.readUntil(bootstrap, followTopic, good).stream()
                .reduce((a, b) -> b).get().value();
        assertTrue(record.contains("\"bizId\":" + bizId), record);

        // callback pulls receipts: good becomes status 1 with result DELIVRD and BAD becomes
        // status 2. The task's success and fail counts are updated to 1 and 1.
        taskService.callback();
        details = byPhone(id);
        assertEquals(1, details.get(good).getStatus());
        assertEquals("DELIVRD", details.get(good).getBjyResult());
        assertEquals(2, details.get(BAD).getStatus());
        t = taskMapper.selectByPrimaryKey(id);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(t.getSuccessCount(), t.getFailCount()));
    }

    @Test
    void balanceOpenAppAndPartnerComeFirst() {
        String p = phone();
        // With no recharge at all, createTask fails on the balance check.
        IllegalArgumentException unpaid = assertThrows(IllegalArgumentException.class, () -> taskService.createTask(task("hi", p)));
        assertTrue(unpaid.getMessage().contains("账户余额不足"), unpaid.getMessage());
        // 【Sig】 and 140 characters make 145: three SMS a phone, and the balance must exceed that.
        String longContent = StringUtils.repeat('x', 140);
        // Three messages bought exactly match the three needed, which is still refused. The
        // message states the billed count and the sendable count, and no task row is left behind.
        recharge(3);
        IllegalArgumentException shortOf = assertThrows(IllegalArgumentException.class, () -> taskService.createTask(task(longContent, p)));
        assertTrue(shortOf.getMessage().startsWith("本次发送任务按3条短信计费（当前可发送3条）"), shortOf.getMessage());
        assertEquals(0, tasksOfBiz());
        // One more makes 4 > 3, so the send goes through and leaves 1.
        recharge(1);
        taskService.createTask(task(longContent, p));
        assertEquals(1, recharge(0));
        assertEquals(1, sent(p).size());

        // A task with no phones and no customers is rejected.
        assertEquals("客户不能为空", assertThrows(IllegalArgumentException.class, () -> taskService.createTask(task("hi"))).getMessage());
        binding.setIsOpen(0);
        bindingsMapper.updateByPrimaryKeySelective(binding);
        // With the binding closed, the open check fails. After the partner row is deleted, the
        // partner message wins even though the binding is still closed, so the partner check runs
        // before the open check.
        assertEquals("短信未开通", assertThrows(IllegalArgumentException.class, () -> taskService.createTask(task("hi", p))).getMessage());
        partnerInfoMapper.delete(PartnerInfo.builder().bizId(bizId).build());
        assertEquals("partner_id为空", assertThrows(IllegalArgumentException.class, () -> taskService.createTask(task("hi", p))).getMessage());
        // Only the one successful send created a task; every refused call left none.
        assertEquals(1, tasksOfBiz());
    }

    @Test
    void scheduledTaskIsSentByTheJobUnlessCancelled() {
        recharge(10);
        String p1 = phone();
        String p2 = phone();
        Long a = taskService.createTask(scheduled(p1));
        Long b = taskService.createTask(scheduled(p2));
        // After createTask, a scheduled task stays at status 0 with its detail at 3, and nothing
        // has been sent yet.
        assertEquals(0, taskMapper.selectByPrimaryKey(a).getStatus());
        assertEquals(3, byPhone(a).get(p1).getStatus());
        assertTrue(sent(p1).isEmpty());

        // Cancelling by task num sets the task to 2 and its detail to 4. An unknown num throws.
        taskService.cancel(taskMapper.selectByPrimaryKey(b).getNum());
        assertEquals(2, taskMapper.selectByPrimaryKey(b).getStatus());
        assertEquals(4, byPhone(b).get(p2).getStatus());
        assertThrows(IllegalArgumentException.class, () -> taskService.cancel("no" + uid()));

        // The job sends task a: the task becomes 1 and its detail 0, with the remote id that was
        // sent. The cancelled task b is skipped and stays at 4.
        taskService.send();
        assertEquals(1, taskMapper.selectByPrimaryKey(a).getStatus());
        SmsTaskDetail sentDetail = byPhone(a).get(p1);
        assertEquals(0, sentDetail.getStatus());
        assertEquals(sent(p1).getJSONObject(0).getString("id"), sentDetail.getBjyTaskId());
        assertTrue(sent(p2).isEmpty());
        assertEquals(4, byPhone(b).get(p2).getStatus());
    }

    @Test
    void templateContentNeedsAnApprovedTemplate() {
        recharge(10);
        SmsTemplate waiting = template(0);
        SmsTemplate approved = template(1);
        String p = phone();
        // With contentType 2, content holds a template id as text. A template still at audit
        // status 0 is rejected.
        SmsTaskReqDto req = task(String.valueOf(waiting.getId()), p);
        req.setContentType(2);
        assertEquals("模板id错误", assertThrows(IllegalArgumentException.class, () -> taskService.createTask(req)).getMessage());
        req.setContent(String.valueOf(approved.getId()));
        Long id = taskService.createTask(req);
        // For an approved template, its text replaces the id both in the stored task and in the
        // message sent.
        assertEquals(approved.getContent(), taskMapper.selectByPrimaryKey(id).getContent());
        assertEquals(approved.getContent(), sent(p).getJSONObject(0).getString("content"));
    }

    /**
     * Inserts a template directly with the chosen audit status and a unique num and remote id,
     * skipping the upload and audit flow.
     */
    SmsTemplate template(int auditStatus) {
        SmsTemplate t = SmsTemplate.builder().bizId(bizId).num("t" + uid()).name("n").content("template " + uid())
                .signatureId("Sig").bjyTemplateId("b" + uid()).auditStatus(auditStatus).isDeleted(0).createTime(new Date()).build();
        templateMapper.insertSelective(t);
        return t;
    }

    @Test
    void acquisitionLinkGetsSharePlanAndRecordPerPhone() {
        recharge(10);
        WeworkCustomerAcquisitionLink link = new WeworkCustomerAcquisitionLink();
        link.setNum("l" + uid());
        link.setBizId(bizId);
        link.setIsDeleted(0);
        linkMapper.insertSelective(link);
        String ann = phone();
        String bob = phone();
        // Content holds a customer-name placeholder and an acquisition-link placeholder. Phones
        // are cleared so the customer list is used, and Ann appears twice.
        SmsTaskReqDto req = task("{客户名称}，点击{获客链接}");
        req.setPhones(null);
        req.setCustomers(Arrays.asList(new CustomerDto(ann, "Ann"), new CustomerDto(bob, "Bob"), new CustomerDto(ann, "Ann")));
        req.setAcquisitionLinkIds(Collections.singletonList(link.getNum()));
        Long id = taskService.createTask(req);
        String taskNum = taskMapper.selectByPrimaryKey(id).getNum();

        WeworkCustomerAcquisitionSharePlan planQuery = new WeworkCustomerAcquisitionSharePlan();
        planQuery.setFkId(taskNum);
        List<WeworkCustomerAcquisitionSharePlan> plans = planMapper.select(planQuery);
        // One share plan is made per task, keyed by the task num, with fkType 1 and the link's id.
        assertEquals(1, plans.size());
        assertEquals(Arrays.asList(1, link.getId()), Arrays.asList(plans.get(0).getFkType(), plans.get(0).getCustomerAcquisitionLinkId()));
        WeworkCustomerAcquisitionShareRecord recordQuery = new WeworkCustomerAcquisitionShareRecord();
        recordQuery.setFkId(taskNum);
        Map<String, WeworkCustomerAcquisitionShareRecord> records = recordMapper.select(recordQuery).stream()
                .collect(Collectors.toMap(WeworkCustomerAcquisitionShareRecord::getMobile, Function.identity()));
        // The duplicate Ann collapses, so there is one share record per distinct mobile. Each
        // record points at the plan.
        assertEquals(2, records.size());
        assertEquals(plans.get(0).getId(), records.get(ann).getCustomerAcquisitionSharePlanId());

        Map<String, SmsTaskDetail> details = byPhone(id);
        assertEquals(records.get(bob).getId(), details.get(bob).getCustomerAcquisitionShareRecordId());
        // Each phone gets its own text, and so its own remote id. Each detail keeps its share
        // record id.
        assertNotEquals(details.get(ann).getBjyTaskId(), details.get(bob).getBjyTaskId());
        // The name placeholder becomes the customer name. The link placeholder becomes the address
        // prefix followed by /ca/ and the share record num.
        assertEquals("Ann，点击127.0.0.1:8080/ca/" + records.get(ann).getNum(), sent(ann).getJSONObject(0).getString("content"));
    }

    /**
     * Builds an .xls workbook with one row per pair of strings, the first cell in column 0 and the
     * second in column 1. A null second value leaves that cell out. The strings must come in
     * pairs, or the index past the end throws.
     */
    byte[] sheet(String... cells) throws Exception {
        try (HSSFWorkbook book = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            for (int i = 0; i < cells.length; i += 2) {
                Row row = sheet.createRow(i / 2);
                row.createCell(0).setCellValue(cells[i]);
                if (cells[i + 1] != null) {
                    row.createCell(1).setCellValue(cells[i + 1]);
                }
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void importedPhonesAreSentAsABatch() throws Exception {
        String ann = phone();
        String bob = phone();
        // A header row, Ann twice, an invalid "123" and Bob with no name give two customers: the
        // duplicate and the invalid phone are dropped.
        List<CustomerDto> customers = taskService.importExcelFile(new ByteArrayInputStream(sheet("手机号（必填）", "客户名称",
                ann, "Ann", ann, "Ann", "123", "bad", bob, null)));
        assertEquals(2, customers.size());
        assertTrue(customers.contains(new CustomerDto(ann, "Ann")));
        // A second header cell that is not the expected name column raises a BusinessException.
        assertEquals("表头第二列不为【客户名称】", assertThrows(BusinessException.class,
                () -> taskService.importExcelFile(new ByteArrayInputStream(sheet("手机号（必填）", "名称", ann, "Ann")))).getMessage());

        recharge(10);
        SmsTaskReqDto req = task("{客户名称}你好");
        // The imported customers are cached under a batch id, and the task names only that batch
        // instead of phones.
        req.setBatchId(cachePhoneService.batchIdByCustomer(customers).getBatchId());
        Long id = taskService.createTask(req);
        assertEquals(2, taskMapper.selectByPrimaryKey(id).getTotalCount());
        assertEquals("Ann你好", sent(ann).getJSONObject(0).getString("content"));
        // Bob has no name, so the placeholder becomes empty text.
        assertEquals("你好", sent(bob).getJSONObject(0).getString("content"));
    }

    @Test
    void customAndNoticeSendsWithTheirReceipts() {
        recharge(10);
        String custom = phone();
        ScrmSendSmsReqDto req = new ScrmSendSmsReqDto();
        req.setBizId(bizId);
        req.setCorpId(corpId);
        req.setUserId(user.getId());
        req.setMobile(custom);
        req.setName("Ann");
        req.setContent("{客户名称}您好");
        // A custom send fills the name placeholder and uses the binding's signature Sig. The
        // callback later marks it delivered.
        Long detailId = taskService.sendCustomSms(req);
        assertEquals("Ann您好", sent(custom).getJSONObject(0).getString("content"));
        assertEquals("Sig", sent(custom).getJSONObject(0).getString("sms_sign"));
        taskService.callback();
        assertEquals(1, detailMapper.selectByPrimaryKey(detailId).getStatus());

        SmsTemplate approved = template(1);
        // Only the approved template is offered.
        assertEquals(Collections.singletonList(approved.getId()),
                taskService.optionTemplate(bizId).stream().map(o -> o.getId()).collect(Collectors.toList()));
        String byTemplate = phone();
        req.setMobile(byTemplate);
        req.setTemplateId(approved.getId());
        taskService.sendCustomSmsByTemplateId(req);
        assertEquals(approved.getContent(), sent(byTemplate).getJSONObject(0).getString("content"));
        // Sending by a template still awaiting audit fails with the same template-id error as
        // createTask.
        req.setTemplateId(template(0).getId());
        assertEquals("模板id错误", assertThrows(IllegalArgumentException.class, () -> taskService.sendCustomSmsByTemplateId(req)).getMessage());

        String notice = phone();
        req.setMobile(notice);
        req.setContent("notice " + uid());
        Long noticeId = taskService.sendNoticeSms(req);
        String batch = phone();
        req.setMobiles(Arrays.asList(batch, BAD));
        taskService.sendNoticeSmsBatch(req);
        // 10 bought minus custom 1, template 1, notice 1 and batch 2 leaves 5.
        assertEquals(5, recharge(0));
        // A notice send stays at 0 until noticePull reads its receipt.
        assertEquals(0, detailMapper.selectByPrimaryKey(noticeId).getStatus());

        // noticePull marks the notice delivered and updates its task's success count. In the
        // batch, the good phone is delivered, while BAD fails and adds to its own task's fail
        // count.
        taskService.noticePull();
        SmsTaskDetail noticeDetail = detailMapper.selectByPrimaryKey(noticeId);
        assertEquals(1, noticeDetail.getStatus());
        assertEquals(1, taskMapper.selectByPrimaryKey(noticeDetail.getSmsTaskId()).getSuccessCount());
        Map<String, SmsTaskDetail> batchDetails = detailMapper.select(SmsTaskDetail.builder().bizId(bizId).build()).stream()
                .filter(d -> d.getPhone().equals(batch) || d.getPhone().equals(BAD))
                .collect(Collectors.toMap(SmsTaskDetail::getPhone, Function.identity()));
        assertEquals(1, batchDetails.get(batch).getStatus());
        assertEquals(2, batchDetails.get(BAD).getStatus());
        assertEquals(1, taskMapper.selectByPrimaryKey(batchDetails.get(BAD).getSmsTaskId()).getFailCount());
    }

    @Test
    void listsDetailsStatisticsExportAndSignatures() throws Exception {
        recharge(10);
        String good = phone();
        Long id = taskService.createTask(task("hello", good, BAD));
        // A system task (SOP's): nobody logged in, the business given; its creator is -1.
        LoginUtils.clear();
        SmsTaskReqDto system = task("system", phone());
        system.setBizId(bizId);
        system.setCorpId(corpId);
        SmsTask systemTask = taskMapper.selectByPrimaryKey(taskService.createTask(system));
        assertEquals(-1L, systemTask.getCreateBy());
        // Logs the test user back in, because the list and statistics calls below work on the
        // login.
        TestLogin.login(redisTemplate, prefix, info);
        assertTrue(taskService.isOpen());
        taskService.callback();
        String num = taskMapper.selectByPrimaryKey(id).getNum();

        SmsTaskReqDto list = new SmsTaskReqDto();
        list.setPageDto(page(1, 10));
        List<SmsTaskRespDto> tasks = taskService.taskList(list);
        // Both tasks are listed, newest first, with the total written back into the request's
        // PageDto.
        assertEquals(Arrays.asList(systemTask.getNum(), num), tasks.stream().map(SmsTaskRespDto::getId).collect(Collectors.toList()));
        assertEquals(2, list.getPageDto().getCount());
        // Filtering by the user's num keeps only the user's task. Filtering by dept yields none.
        list.setUserId(user.getNum());
        assertEquals(1, taskService.taskList(list).size());
        list.setUserId(null);
        list.setNodeId(dept.getNum());
        assertTrue(taskService.taskList(list).isEmpty());

        SmsTaskReqDto detail = new SmsTaskReqDto();
        detail.setTaskId(num);
        detail.setPageDto(page(1, 10));
        List<SmsTaskDetailRespDto> rows = taskService.taskDetail(detail);
        assertEquals(2, detail.getPageDto().getCount());
        assertTrue(rows.stream().anyMatch(r -> r.getPhone().equals(good) && r.getStatus() == 1 && user.getId().equals(r.getUserId())));
        // With MOBILE_ENCRYPT set to "1" for the business, phones come back masked: the first
        // three digits, then ****, then everything from index 7. For example, 13812345678 becomes
        // 138****5678.
        Setting encrypt = new Setting();
        encrypt.setBizId(bizId);
        encrypt.setParamName(SettingEnum.MOBILE_ENCRYPT.getName());
        encrypt.setParamValue("1");
        settingMapper.insertSelective(encrypt);
        // Filtering on status 1 leaves only the delivered row.
        detail.setStatus(1);
        rows = taskService.taskDetail(detail);
        assertEquals(1, rows.size());
        assertEquals(good.substring(0, 3) + "****" + good.substring(7), rows.get(0).getPhone());

        // One row a day from start to end; the task's day (the database's date of its create time) holds its counts.
        // Only the tasks of the users the login manages count: the system task's success is left out.
        SmsTaskReqDto stat = new SmsTaskReqDto();
        // The range runs from yesterday to two days ahead, both ends included, which gives 4 rows.
        // Exactly one of them has counts.
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        stat.setStartTime(DateUtils.addDays(today, -1));
        stat.setEndTime(DateUtils.addDays(today, 2));
        List<SmsTaskRespDto> days = taskService.statistic(stat);
        assertEquals(4, days.size());
        List<SmsTaskRespDto> counted = days.stream().filter(d -> d.getSuccessCount() + d.getFailCount() > 0).collect(Collectors.toList());
        assertEquals(1, counted.size());
        assertEquals(Arrays.asList(1, 1), Arrays.asList(counted.get(0).getSuccessCount(), counted.get(0).getFailCount()));
        MockHttpServletResponse response = new MockHttpServletResponse();
        taskService.exportExcel(stat, response);
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            // Row 0 of the export is the header, so the day at index i is in row i + 1. Its cells
            // hold the date, successes and failures.
            Row row = book.getSheetAt(0).getRow(1 + days.indexOf(counted.get(0)));
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(counted.get(0).getTime())), row.getCell(0).getStringCellValue());
            assertEquals(1.0, row.getCell(1).getNumericCellValue());
            assertEquals(1.0, row.getCell(2).getNumericCellValue());
        }

        // Without a signature list in the binding's config, the option is Sig. Once the config
        // lists signature objects, their names are returned.
        assertEquals(Collections.singletonList("Sig"), taskService.option(bizId));
        binding.setConfigJson("{\"signature\":[{\"id\":\"s1\",\"name\":\"First\"}]}");
        bindingsMapper.updateByPrimaryKeySelective(binding);
        assertEquals(Collections.singletonList("First"), taskService.option(bizId));
    }
}
