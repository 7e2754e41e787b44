/*
 * Builds, on top of the contact fixtures, the rows that customer-update tasks read and write, plus
 * helpers to inspect those rows afterwards. A test makes channels, stages and customers that carry
 * a unionid and relations to members. It then submits a request built by manual, or an upload
 * built by xlsx, finds the task by name with task, and waits on handled until every detail has
 * left handle status 0. Every row is scoped to the inherited biz and corpId, and names and numbers
 * take uid() so rows from separate calls differ.
 */
package com.syrizo.scrm.customerupdate.service.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.customerupdate.dto.req.CustomerUpdateAddReq;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTask;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetail;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateTaskDetailMapper;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateTaskMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

/** A corp (see ContactTestSupport) with what customer-update tasks work on: channels, stages, customers with unionids, upload files. */
abstract class CustomerUpdateTestSupport extends ContactTestSupport {
    @Autowired ChannelMapper channelMapper;
    @Autowired CustomerStageMapper customerStageMapper;
    @Autowired CustomerUpdateTaskMapper taskMapper;
    @Autowired CustomerUpdateTaskDetailMapper detailMapper;

    /**
     * Inserts an enabled, undeleted channel; its num, not its id, is what a test passes to manual
     * as the request's channel id.
     */
    Channel channel(String name) {
        Channel ch = new Channel();
        ch.setNum("ch" + uid());
        ch.setBizId(biz.getId());
        ch.setCorpId(corpId);
        ch.setName(name);
        ch.setIsEnabled(1);
        ch.setIsDeleted(0);
        channelMapper.insertSelective(ch);
        return ch;
    }

    /**
     * Inserts an undeleted stage with type 1 and order 1, so every stage made here shares the same
     * order.
     */
    CustomerStage stage(String name, String value) {
        CustomerStage s = new CustomerStage();
        s.setBizId(biz.getId());
        s.setCorpId(corpId);
        s.setStageName(name);
        s.setStageValue(value);
        s.setType(1);
        s.setOrder(1);
        s.setIsDeleted(0);
        customerStageMapper.insertSelective(s);
        return s;
    }

    /** A customer with a unionid, friend of each member (the member's remark on it given). */
    WeworkContact unionContact(String name, String remark, WeworkUser... members) {
        WeworkContact c = contact(name);
        // The unionid is saved on the contact first and then copied onto each relation below, so
        // the contact and its relations agree.
        c.setUnionid("un" + uid());
        weworkContactMapper.updateByPrimaryKeySelective(c);
        for (WeworkUser m : members) {
            // With no members given the loop is skipped, and the contact has a unionid but no
            // relations.
            WeworkContactRelation r = relate(m, c, new Date());
            r.setUnionId(c.getUnionid());
            r.setRemark(remark);
            relationMapper.updateByPrimaryKeySelective(r);
        }
        return c;
    }

    /**
     * The customers travel in the request's own list, with input type 1; the task name takes uid()
     * so that task can find it again.
     */
    CustomerUpdateAddReq manual(int taskType, List<String> customers, List<String> tagIds, int tagWay, String channelNum) {
        CustomerUpdateAddReq req = new CustomerUpdateAddReq();
        req.setTaskType(taskType);
        req.setName("task " + uid());
        req.setInputType(1);
        req.setCustomers(customers);
        req.setTagIds(tagIds);
        req.setTagHandleWay(tagWay);
        req.setChannelId(channelNum);
        return req;
    }

    CustomerUpdateTask task(String name) {
        CustomerUpdateTask probe = new CustomerUpdateTask();
        probe.setBizId(biz.getId());
        probe.setName(name);
        // Matches on bizId and name only; names made by manual carry uid(), so one task is
        // expected.
        return taskMapper.selectOne(probe);
    }

    List<CustomerUpdateTaskDetail> details(Long taskId) {
        CustomerUpdateTaskDetail probe = new CustomerUpdateTaskDetail();
        probe.setTaskId(taskId);
        // Sorted by id so callers can index details in a stable order that does not change between
        // polls.
        return detailMapper.select(probe).stream().sorted((a, b) -> a.getId().compareTo(b.getId())).collect(Collectors.toList());
    }

    /** The task's count details, once none is waiting for the worker (handle status 0); a few seconds at most. */
    List<CustomerUpdateTaskDetail> handled(Long taskId, int count) throws InterruptedException {
        // Example: if the worker has written 2 of 3 details, or all 3 but one still has status 0,
        // the loop polls every 100 ms until both checks pass or 10 s have elapsed.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            List<CustomerUpdateTaskDetail> list = details(taskId);
            if (list.size() == count && list.stream().allMatch(d -> d.getHandleStatus() != 0)) {
                return list;
            }
            // Past the deadline the assertion fails and reports the current size, so a stuck
            // worker shows up as a test failure instead of a hang.
            assertTrue(System.currentTimeMillis() < deadline, "details not handled: " + list.size());
            Thread.sleep(100);
        }
    }

    /** An upload as the templates lay it out: title, note, the column names, then the rows. */
    static MockMultipartFile xlsx(List<String> names, String[]... rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            // Rows 0 and 1 hold placeholder text in their first cell only; the column names go in
            // row 2.
            sheet.createRow(0).createCell(0).setCellValue("title");
            sheet.createRow(1).createCell(0).setCellValue("note");
            writeRow(sheet.createRow(2), names.toArray(new String[0]));
            for (int i = 0; i < rows.length; i++) {
                // Data row i lands at sheet row 3 + i, so the first data row is at row 3.
                writeRow(sheet.createRow(3 + i), rows[i]);
            }
            wb.write(out);
            // The multipart part is named "file", and wb.write has already run, so the byte array
            // holds the whole workbook.
            return new MockMultipartFile("file", "customers.xlsx",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", out.toByteArray());
        }
    }

    static void writeRow(Row row, String... cells) {
        for (int i = 0; i < cells.length; i++) {
            // A null entry creates no cell, so a test can model a blank cell while the later
            // columns keep their positions.
            if (cells[i] != null) {
                row.createCell(i).setCellValue(cells[i]);
            }
        }
    }

    static List<String> list(String... s) {
        // Arrays.asList returns a fixed-size list backed by the arguments, so callers cannot add
        // or remove entries.
        return Arrays.asList(s);
    }
}
