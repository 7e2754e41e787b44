/*
 * Integration tests for the customer-update export: each test sets up a task and its detail rows,
 * runs an export with a JSON filter through exportOf, and reads back the sheet rows or the error
 * left on the ExportTask record. The first test creates its task through
 * CustomerUpdateService.add. The second writes the task, detail and tag rows straight through the
 * mappers, so it can control every column value. Sheets are compared as lists of cell strings,
 * header row first. A cell with no value reads back as null.
 */
package com.syrizo.scrm.customerupdate.service.impl;

import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.export;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.mirevo.crm.common.service.CrmConfigService;
import cn.mirevo.crm.common.service.CrmProductLineService;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsConfigResp;
import cn.mirevo.crm.common.service.dto.resp.CrmProductLineResp;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.customerupdate.dto.req.CustomerUpdateAddReq;
import com.syrizo.scrm.customerupdate.service.CustomerUpdateService;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTask;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetailTag;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateTaskDetailTagMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.wework.contact.service.ExportService;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** CustomerUpdateExportServiceImpl ("customerUpdate", export type 7): a task's customers and their outcome as a sheet. */
@SpringBootTest(classes = Main.class)
class CustomerUpdateExportServiceImplTest extends CustomerUpdateTestSupport {
    @Autowired ExportService exportSupport;
    @Autowired ExportTaskMapper exportTaskMapper;
    @Autowired CustomerUpdateService service;
    @Autowired CustomerUpdateTaskDetailTagMapper detailTagMapper;
    @Autowired CrmProductLineService productLineService;
    @Autowired CrmConfigService crmConfigService;

    /**
     * Sends export type 7 with the given filter JSON and returns the resulting ExportTask. On
     * success it carries a file that rows() reads. On failure it carries getErrorMsg and no file
     * path, as the last test shows.
     */
    ExportTask exportOf(String json) throws InterruptedException {
        return export(exportSupport, exportTaskMapper, 7, json);
    }

    @Test
    void weworkTaskSheetListsEachCustomerWithItsOutcome() throws Exception {
        List<String> t = tags("Level", "gold", "silver");
        WeworkContact c = unionContact("Li Lei", null, me);
        // Task type 1 takes unionIds as its customers; "un-none" matches no contact, so it gives a
        // detail that fails validation next to the one that passes.
        CustomerUpdateAddReq req = manual(1, list(c.getUnionid(), "un-none"), t, 1, channel("Fair").getNum());
        service.add(req, null);
        CustomerUpdateTask task = task(req.getName());
        // Two customers were sent, so two detail rows are expected for the task.
        handled(task.getId(), 2);

        // The filter names the task by its num, not its database id.
        List<List<String>> rows = rows(exportOf("{\"taskId\":\"" + task.getNum() + "\",\"taskType\":1}"));

        assertEquals(list("unionId", "手机号", "标签组名", "客户标签", "备注名", "客户描述", "客户阶段", "数据渠道", "互通手机号",
                "校验状态", "更新状态", "原因"), rows.get(0));
        // The header plus one row for each detail, in the order the customers were given.
        assertEquals(3, rows.size());
        // Both tags land in one cell joined by a comma ("gold,silver"), while the group name gets
        // its own column. Fields the request left empty (remark, description, stage, mobile) come
        // back as null.
        assertEquals(Arrays.asList(c.getUnionid(), null, "Level", "gold,silver", null, null, null, "Fair", null, "成功", "成功", null), rows.get(1));
        // Only the unionId, the two status columns and the reason (index 11) are checked for the
        // failed row, since its other cells have no customer behind them.
        assertEquals(Arrays.asList("un-none", "失败", "失败", "unionId 未找到对应客户"),
                Arrays.asList(rows.get(2).get(0), rows.get(2).get(9), rows.get(2).get(10), rows.get(2).get(11)));
        // Narrowed to the failed customers.
        rows = rows(exportOf("{\"taskId\":\"" + task.getNum() + "\",\"taskType\":1,\"handleStatus\":3}"));
        // handleStatus 3 keeps only the failed detail, so the sheet is the header plus the
        // "un-none" row.
        assertEquals(2, rows.size());
        assertEquals("un-none", rows.get(1).get(0));
    }

    @Test
    void mobileTaskSheetTakesItsColumnsFromTheProductLine() throws Exception {
        // Both business fields become sheet columns: the field p1 appears under its display name
        // "Age", and market_user_id under its name. They sit between the channel column and the
        // status columns.
        CrmProductLineResp line = productLineService.addProductLine(biz.getId(), "Line A");
        CrmLeadsConfigResp age = new CrmLeadsConfigResp();
        age.setName("Age");
        age.setFieldName("p1");
        age.setType(1);
        age.setConfigType(1);
        crmConfigService.addBusinessField(biz.getId(), line.getId(), age);
        CrmLeadsConfigResp marketer = new CrmLeadsConfigResp();
        marketer.setName("推广人");
        marketer.setFieldName("market_user_id");
        marketer.setType(0);
        marketer.setConfigType(0);
        crmConfigService.addBusinessField(biz.getId(), line.getId(), marketer);
        User mk = new User();
        mk.setBizId(biz.getId());
        mk.setName("Marketer");
        mk.setIsDeleted(0);
        userMapper.insertSelective(mk);
        // The task is stored directly with taskType 2 and the product line id, so the export reads
        // whatever detail rows are written below.
        CustomerUpdateTask task = new CustomerUpdateTask();
        task.setBizId(biz.getId());
        task.setNum("t" + uid());
        task.setName("mobiles");
        task.setTaskType(2);
        task.setInputType(2);
        task.setProductLineId(line.getId());
        task.setIsDeleted(0);
        taskMapper.insertSelective(task);
        CustomerUpdateTaskDetail d = new CustomerUpdateTaskDetail();
        d.init();
        d.setBizId(biz.getId());
        d.setNum("d" + uid());
        d.setTaskId(task.getId());
        d.setMobile("13800001111");
        d.setCustomerName("Wang");
        // The binding user and marketer ids are resolved to user names in the sheet ("operator",
        // "Marketer"), not shown as ids.
        d.setBindingUserId(user.getId());
        d.setBindingUserIdentifier("op");
        d.setMarketUserId(mk.getId());
        d.setP1("30");
        // validateStatus 1 with handleStatus 2 is the pair that puts the success text in both
        // status columns.
        d.setValidateStatus(1);
        d.setHandleStatus(2);
        d.setIsDeleted(0);
        detailMapper.batchInsert(Collections.singletonList(d));
        // The group and tag names are stored on this row itself, and the sheet's two tag columns
        // come from it.
        CustomerUpdateTaskDetailTag tag = new CustomerUpdateTaskDetailTag();
        tag.setBizId(biz.getId());
        tag.setNum("g" + uid());
        tag.setTaskDetailId(d.getId());
        tag.setGroupName("Level");
        tag.setTagName("gold");
        tag.setIsDeleted(0);
        detailTagMapper.insertSelective(tag);

        List<List<String>> rows = rows(exportOf("{\"taskId\":\"" + task.getNum() + "\",\"taskType\":2}"));

        assertEquals(list("手机号", "客户名称", "标签组名", "标签", "绑定人", "客户阶段", "数据渠道", "推广人", "Age", "校验状态", "更新状态", "原因"),
                rows.get(0));
        assertEquals(Arrays.asList("13800001111", "Wang", "Level", "gold", "operator", null, null, "Marketer", "30", "成功", "成功", null),
                rows.get(1));
    }

    @Test
    void exportWithoutAKnownTaskEndsWithItsReason() throws Exception {
        // Without a taskId the export stops before any lookup and writes no file.
        ExportTask none = exportOf("{\"taskType\":1}");
        assertEquals("前端参数异常", none.getErrorMsg());
        assertNull(none.getFilePath());
        String num = "t" + uid();
        // An unknown task num is appended straight after "taskId" in the message, with no
        // separator.
        assertEquals("未找到客户更新任务 taskId" + num, exportOf("{\"taskId\":\"" + num + "\",\"taskType\":1}").getErrorMsg());
        CustomerUpdateTask task = new CustomerUpdateTask();
        task.setBizId(biz.getId());
        task.setNum("t" + uid());
        task.setName("typeless");
        task.setIsDeleted(0);
        taskMapper.insertSelective(task);
        // The stored task has no type, and the message names the 9 sent in the request.
        assertEquals("导出任务类型不存在： taskType9", exportOf("{\"taskId\":\"" + task.getNum() + "\",\"taskType\":9}").getErrorMsg());
    }
}
