/*
 * Integration tests for CustomerUpdateService that create customer-update tasks, either from
 * typed-in unionIds or mobiles or from an uploaded sheet. They check the stored task and detail
 * rows, the tags, remarks, stage and channel that reach contacts, leads and the customer centre,
 * and the refusals that come before anything is stored. Typed-in tasks return "" from add. Sheet
 * tasks return an import num, which finished polls through progress until the import is done,
 * before details are inspected. The small helpers build leads, page requests and id wrappers that
 * the tests share.
 */
package com.syrizo.scrm.customerupdate.service.impl;

import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.download;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.mirevo.crm.common.service.CrmConfigService;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.CrmLeadsTagService;
import cn.mirevo.crm.common.service.CrmProductLineService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsTagReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsConfigResp;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.crm.common.service.dto.resp.CrmProductLineResp;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.StrIdDto;
import com.syrizo.scrm.customerupdate.dto.req.CustomerListReq;
import com.syrizo.scrm.customerupdate.dto.req.CustomerUpdateAddReq;
import com.syrizo.scrm.customerupdate.dto.req.CustomerUpdateListReq;
import com.syrizo.scrm.customerupdate.dto.req.CustomerUpdateTemplateReq;
import com.syrizo.scrm.customerupdate.dto.resp.CustomerListResp;
import com.syrizo.scrm.customerupdate.dto.resp.CustomerUpdateResp;
import com.syrizo.scrm.customerupdate.dto.resp.CustomerUpdateTaskProgressResp;
import com.syrizo.scrm.customerupdate.service.CustomerUpdateService;
import com.syrizo.scrm.customerupdate.utils.CustomerUpdateImportUtil;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateImportRecord;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTask;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetailTag;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateImportRecordMapper;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateTaskDetailTagMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;

/** CustomerUpdateServiceImpl: customer-update tasks from typed-in customers or an uploaded sheet, their progress and lists. */
@SpringBootTest(classes = Main.class)
class CustomerUpdateServiceImplTest extends CustomerUpdateTestSupport {
    @Autowired CustomerUpdateService service;
    @Autowired CustomerUpdateTaskDetailTagMapper detailTagMapper;
    @Autowired CustomerUpdateImportRecordMapper importRecordMapper;
    @Autowired CrmProductLineService productLineService;
    @Autowired CrmLeadsService leadsService;
    @Autowired CrmLeadsTagService leadsTagService;
    @Autowired CrmConfigService crmConfigService;
    @Autowired CcCustomerInfoService ccCustomerInfoService;

    /**
     * Shared by every call to mobile(), so each test gets fresh lead numbers.
     */
    static final Random RANDOM = new Random();

    /**
     * Builds an 11-digit number from "138" and eight zero-padded random digits, e.g. nextInt
     * giving 42 yields "13800000042". This passes the mobile format check that "12345" and "123"
     * fail.
     */
    static String mobile() {
        return "138" + String.format("%08d", RANDOM.nextInt(100_000_000));
    }

    /**
     * Creates a lead for the mobile in the given product line of this corp and business. Tasks of
     * another line must not find it.
     */
    CrmLeadsInfoResp lead(CrmProductLineResp line, String mobile) {
        CrmLeadsReq req = new CrmLeadsReq();
        req.setCorpId(corpId);
        req.setBizId(biz.getId());
        req.setProductLineId(line.getId());
        req.setMobile(mobile);
        return leadsService.addLeads(req);
    }

    /**
     * Reads the lead back by corp and mobile, so assertions see its state after the task ran.
     */
    CrmLeadsInfoResp leadNow(String mobile) {
        CrmLeadsInfoReq req = new CrmLeadsInfoReq();
        req.setCorpId(corpId);
        req.setMobile(mobile);
        return leadsService.getLeads(req);
    }

    /**
     * Returns the lead's tag ids as the leads tag service stores them.
     */
    List<String> leadTags(CrmLeadsInfoResp lead) {
        CrmLeadsTagReq req = new CrmLeadsTagReq();
        req.setLeadsId(lead.getId());
        return leadsTagService.queryLeadsTag(req).getTagIds();
    }

    /**
     * First page of ten. list() writes the total count back into this PageDto, which the list test
     * reads.
     */
    static PageDto page() {
        PageDto p = new PageDto();
        p.setPageNum(1);
        p.setPageSize(10);
        return p;
    }

    /**
     * Wraps a task or import num in the id DTO that progress, customerList and similar calls take.
     */
    static StrIdDto idOf(String num) {
        StrIdDto id = new StrIdDto();
        id.setId(num);
        return id;
    }

    /**
     * Polls progress every 100 ms until state 2 and returns that snapshot. If ten seconds pass
     * first, the assertTrue fails with "import not finished" rather than looping for ever.
     */
    CustomerUpdateTaskProgressResp finished(String num) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            CustomerUpdateTaskProgressResp p = service.progress(idOf(num));
            if (p.getState() == 2) {
                return p;
            }
            assertTrue(System.currentTimeMillis() < deadline, "import not finished");
            Thread.sleep(100);
        }
    }

    @Test
    void manualWeworkTaskTagsTheCustomerWithEveryMemberAndSetsTheChannel() throws Exception {
        List<String> t = tags("Level", "gold", "silver");
        WeworkContact c = unionContact("Li Lei", "Li", me, other);
        // The contact already has the second tag, while the request below asks only for the first,
        // so the result shows whether existing tags survive.
        dbTag(me, c, t.get(1));
        Channel ch = channel("Fair");
        // The fourth argument, 1 here, is the way that keeps tags already on the contact. The
        // sheet test passes 2, which replaces them. The random unionId matches no contact and so
        // yields a failed detail.
        CustomerUpdateAddReq req = manual(1, list(c.getUnionid(), "un-nobody" + uid()), list(t.get(0)), 1, ch.getNum());

        // Typed-in customers are handled without an import record, so add returns an empty string
        // instead of a num.
        assertEquals("", service.add(req, null));

        CustomerUpdateTask task = task(req.getName());
        assertEquals(ch.getId(), task.getChannelId());
        // The task stores the chosen tag id as its tag ids string.
        assertEquals(t.get(0), task.getTagIds());
        List<CustomerUpdateTaskDetail> ds = handled(task.getId(), 2);
        assertEquals(1, ds.get(0).getValidateStatus().intValue());
        // The fail reason is passed as the assertion message, so a failure shows why the detail
        // was not handled.
        assertEquals(2, ds.get(0).getHandleStatus().intValue(), ds.get(0).getHandleFailReason());
        assertEquals("Fair", ds.get(0).getChannelName());
        assertEquals(2, ds.get(1).getValidateStatus().intValue());
        assertEquals(3, ds.get(1).getHandleStatus().intValue());
        assertEquals("unionId 未找到对应客户", ds.get(1).getValidateFailReason());
        // Overlay: the tag is added through both members, the one already there stays.
        assertEquals(new HashSet<>(t), new HashSet<>(dbTags(me, c)));
        assertEquals(list(t.get(0)), dbTags(other, c));
        assertEquals(list(t.get(0)), remoteTags(other, c));
        // One tag row a detail, with the group's name; the channel reaches the customer centre.
        List<CustomerUpdateTaskDetailTag> detailTags = detailTagMapper.selectByBizIdAndTaskDetailIds(biz.getId(),
                ds.stream().map(CustomerUpdateTaskDetail::getId).collect(Collectors.toList()));
        // A tag row is written for each of the two details, the failed one included, each carrying
        // the group and tag names.
        assertEquals(2, detailTags.size());
        assertTrue(detailTags.stream().allMatch(d -> "Level".equals(d.getGroupName()) && "gold".equals(d.getTagName())));
        // The customer centre holds the channel's num, whereas the task row holds its id.
        assertEquals(ch.getNum(), store.existing(biz.getId(), c.getCustomerNum()).getDetail().getChannelId());
        // No remark way: the member's remark stays.
        assertEquals("Li", relationMapper.get(corpId, me.getWeworkUserId(), c.getContactId()).getRemark());
    }

    @Test
    void manualRequestsAreCheckedBeforeAnythingIsStored() {
        List<String> level = tags("Level", "gold");
        List<String> size = tags("Size", "big");
        Channel ch = channel("Fair");
        List<String> one = list("un" + uid());
        // Tags from two different groups are refused first.
        BusinessException e = assertThrows(BusinessException.class,
                () -> service.add(manual(1, one, list(level.get(0), size.get(0)), 1, null), null));
        assertEquals("只能选择一个标签组下的标签", e.getMessage());
        // A tag id that does not exist makes the tag list invalid, even when the other tag is
        // valid.
        e = assertThrows(BusinessException.class, () -> service.add(manual(1, one, list(level.get(0), "no-tag"), 1, null), null));
        assertEquals("标签参数不合法", e.getMessage());
        e = assertThrows(BusinessException.class, () -> service.add(manual(1, one, null, 1, "no-channel"), null));
        assertEquals("数据渠道参数不合法", e.getMessage());
        // The string "null" as channel is taken as no channel, so with no tags either, the
        // both-empty rule fires instead of the invalid-channel one.
        e = assertThrows(BusinessException.class, () -> service.add(manual(1, one, null, 1, "null"), null));
        assertEquals("标签和数据渠道不能同时为空", e.getMessage());
        // 5001 customers is one over the limit of 5000, and this check throws
        // IllegalArgumentException rather than BusinessException.
        List<String> many = Collections.nCopies(5001, "un");
        IllegalArgumentException tooMany = assertThrows(IllegalArgumentException.class,
                () -> service.add(manual(1, many, null, 1, ch.getNum()), null));
        assertEquals("客户数量不能超过5000", tooMany.getMessage());
        CustomerUpdateAddReq mobile = manual(2, list(mobile()), null, 1, ch.getNum());
        // A mobile task with a product line num that does not exist is refused.
        mobile.setProductLineId("PL-none");
        e = assertThrows(BusinessException.class, () -> service.add(mobile, null));
        assertEquals("销售线参数不合法", e.getMessage());
        CustomerUpdateTask probe = new CustomerUpdateTask();
        probe.setBizId(biz.getId());
        // None of the refused requests above left a task row for this business.
        assertEquals(0, taskMapper.selectCount(probe));
    }

    @Test
    void manualMobileTaskUpdatesTheLeadsOfItsProductLine() throws Exception {
        CrmProductLineResp line = productLineService.addProductLine(biz.getId(), "Line A");
        CrmProductLineResp otherLine = productLineService.addProductLine(biz.getId(), "Line B");
        String m1 = mobile();
        String m2 = mobile();
        CrmLeadsInfoResp l1 = lead(line, m1);
        // The second mobile has a lead, but only in another product line.
        lead(otherLine, m2);
        CrmLeadsTagReq old = new CrmLeadsTagReq();
        old.setLeadsId(l1.getId());
        old.setTags(list("old-tag"));
        leadsTagService.saveTag(old);
        List<String> t = tags("Level", "gold");
        Channel ch = channel("Fair");
        // Three mobiles: one with a lead in the chosen line, one whose lead is in the other line,
        // and "12345", which fails the format check.
        CustomerUpdateAddReq req = manual(2, list(m1, m2, "12345"), t, 1, ch.getNum());
        req.setProductLineId(line.getNum());

        service.add(req, null);

        CustomerUpdateTask task = task(req.getName());
        assertEquals(line.getId(), task.getProductLineId());
        // Three details, kept in the order the mobiles were given.
        List<CustomerUpdateTaskDetail> ds = handled(task.getId(), 3);
        assertEquals(2, ds.get(0).getHandleStatus().intValue(), ds.get(0).getHandleFailReason());
        // A lead of another product line is not this task's.
        assertEquals("手机线索未找到", ds.get(1).getValidateFailReason());
        assertEquals(3, ds.get(1).getHandleStatus().intValue());
        assertEquals("手机号格式不正确", ds.get(2).getValidateFailReason());
        // The existing "old-tag" stays alongside the new tag, since way 1 adds tags.
        assertEquals(new HashSet<>(list("old-tag", t.get(0))), new HashSet<>(leadTags(l1)));
        // The lead gets the channel's id, while the customer centre on the next line gets its num.
        assertEquals(ch.getId(), leadNow(m1).getChannelId());
        assertEquals(ch.getNum(), store.existing(biz.getId(), l1.getCustomerNum()).getDetail().getChannelId());
    }

    @Test
    void weworkSheetImportChecksEachRowAndUpdatesThoseThatPass() throws Exception {
        List<String> t = tags("Level", "gold", "silver");
        WeworkContact c = unionContact("Li Lei", "Li", me);
        dbTag(me, c, t.get(1));
        CustomerStage intent = stage("Intent", "20");
        Channel ch = channel("Fair");
        // Six rows after the template header. A full valid row, then the same unionId again, then
        // a row with neither unionId nor mobile, then an unknown group and tag. Then an unknown
        // stage, an unknown channel and a bad mobile "123", and last a row with only a unionId and
        // no field to update.
        MockMultipartFile file = xlsx(CustomerUpdateImportUtil.WEWORK_CUSTOMER_EXCEL_HEADER,
                new String[]{c.getUnionid(), "", "Level", "gold", "VIP", "likes tea", "20", "Fair", ""},
                new String[]{c.getUnionid(), "", "", "", "again"},
                new String[]{"", "", "", "", "VIP"},
                new String[]{"un-x" + uid(), "", "Nope", "gold"},
                new String[]{"un-y" + uid(), "", "", "", "", "", "99", "NoSuch", "123"},
                new String[]{"un-z" + uid()});
        // With no typed-in customers the rows come from the file. Way 2 replaces tags, and remark
        // way 2 is checked below as appending to the old remark.
        CustomerUpdateAddReq req = manual(1, null, null, 2, null);
        req.setInputType(2);
        req.setRemarkNameHandleWay(2);

        // For a sheet the returned value is the import num that progress takes.
        String num = service.add(req, file);

        CustomerUpdateTaskProgressResp p = finished(num);
        assertEquals(6, p.getTotalCount());
        assertEquals(1, p.getSuccessCount());
        assertEquals(5, p.getFailedCount());
        assertNotNull(p.getErrorUrl());
        CustomerUpdateTask task = task(req.getName());
        List<CustomerUpdateTaskDetail> ds = handled(task.getId(), 6);
        CustomerUpdateTaskDetail ok = ds.get(0);
        assertEquals(2, ok.getHandleStatus().intValue(), ok.getHandleFailReason());
        assertEquals(intent.getId(), ok.getStageId());
        assertEquals(ch.getId(), ok.getChannelId());
        // When one row breaks several rules, the reasons are joined with ";" in the order checked:
        // group before tags, and stage, channel, mobile in that order.
        assertEquals(list("unionID重复", "unionID和手机号不能同时为空", "标签组名在系统中不存在;有标签在系统中不存在",
                "客户阶段名在系统中不存在;数据渠道在系统中不存在;互通手机号格式不正确", "更新字段值都为空"),
                ds.subList(1, 6).stream().map(CustomerUpdateTaskDetail::getValidateFailReason).collect(Collectors.toList()));
        assertTrue(ds.subList(1, 6).stream().allMatch(d -> d.getValidateStatus() == 2 && d.getHandleStatus() == 3));
        // Replace: the tags become the row's; the remark is the old one and then the row's; the stage reaches the centre.
        assertEquals(list(t.get(0)), dbTags(me, c));
        assertEquals(list(t.get(0)), remoteTags(me, c));
        // Remark way 2 yields the old remark followed by the row's: "Li" + "VIP" = "LiVIP".
        assertEquals("LiVIP", remoteRemark(me, c).path("remark").asText());
        assertEquals("likes tea", remoteRemark(me, c).path("description").asText());
        // The stage named "20" in the row resolved to the Intent stage, and that stage reached the
        // customer centre.
        assertEquals(intent.getId(), ccCustomerInfoService.queryCustomerStage(biz.getId(), c.getCustomerNum()).getStageId());
        // The error file: the failed rows under the template's head, each with its reason after the last column.
        CustomerUpdateImportRecord record = importRecordMapper.getByNum(num);
        assertEquals(p.getErrorUrl(), record.getResultFileUrl());
        // The header is at row index 2, as in the template. The five failed rows fill indexes 3 to
        // 7, so getLastRowNum is 7. The reason sits in column 9, right after the nine template
        // columns 0 to 8. Row 3 is the duplicate row, whose remark was "again".
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(download(p.getErrorUrl())))) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("unionId", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(7, sheet.getLastRowNum());
            assertEquals("again", sheet.getRow(3).getCell(4).getStringCellValue());
            assertEquals("unionID重复", sheet.getRow(3).getCell(9).getStringCellValue());
            assertEquals("更新字段值都为空", sheet.getRow(7).getCell(9).getStringCellValue());
        }
        // Once read finished, the progress comes from the rows.
        CustomerUpdateTaskProgressResp again = service.progress(idOf(num));
        // A second call must give the same state, counts and error URL as the polled snapshot.
        assertEquals(Arrays.asList(2, 6, 1, 5, p.getErrorUrl()),
                Arrays.asList(again.getState(), again.getTotalCount(), again.getSuccessCount(), again.getFailedCount(), again.getErrorUrl()));
    }

    @Test
    void mobileTemplateImportCarriesTheBusinessFieldsToTheLead() throws Exception {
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
        mk.setCorpId(corpId);
        mk.setName("Marketer");
        mk.setIdentifier("mk" + uid());
        mk.setEnabled(1);
        mk.setIsDeleted(0);
        userMapper.insertSelective(mk);
        String m1 = mobile();
        String m4 = mobile();
        lead(line, m1);
        List<String> gold = tags("Level", "gold");
        CustomerStage intent = stage("Intent", "20");
        Channel ch = channel("Fair");

        CustomerUpdateTemplateReq weworkTemplate = new CustomerUpdateTemplateReq();
        weworkTemplate.setTaskType(1);
        // Task type 1 needs no generated template and returns an empty string.
        assertEquals("", service.template(weworkTemplate));
        CustomerUpdateTemplateReq templateReq = new CustomerUpdateTemplateReq();
        templateReq.setTaskType(2);
        templateReq.setProductLineId(line.getNum());
        List<String> names = new ArrayList<>();
        // The mobile template is fetched from its URL, and its header row (index 2) lists the
        // column names used below to build the upload.
        try (InputStream in = new URL(service.template(templateReq)).openStream(); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Row row = wb.getSheetAt(0).getRow(2);
            for (int i = 0; i < row.getLastCellNum(); i++) {
                names.add(row.getCell(i).getStringCellValue());
            }
        }
        templateReq.setProductLineId("PL-none");
        // An unknown product line gives a generic busy message here, not the invalid-line message
        // add uses.
        assertEquals("系统繁忙，请稍后重试", assertThrows(BusinessException.class, () -> service.template(templateReq)).getMessage());
        assertEquals(9, names.size());
        // The two business fields are the last two of the nine columns, Age before 推广人.
        assertEquals(list("Age", "推广人"), names.subList(7, 9));
        // Column 4 is the binding user by identifier, columns 7 and 8 the Age value and the
        // marketer. "abc" fails Age's numeric check, "nobody" names no user, and the last mobile
        // has no lead in this line.
        MockMultipartFile file = xlsx(names,
                new String[]{m1, "Wang", "Level", "gold", mk.getIdentifier(), "20", "Fair", "30", mk.getIdentifier()},
                new String[]{mobile(), "Zhao", "", "", "", "", "", "abc"},
                new String[]{mobile(), "", "", "", "nobody"},
                new String[]{m4, "Qian"});
        CustomerUpdateAddReq req = manual(2, null, null, 1, null);
        req.setInputType(2);
        req.setProductLineId(line.getNum());

        String num = service.add(req, file);

        assertEquals(2, finished(num).getSuccessCount());
        List<CustomerUpdateTaskDetail> ds = handled(task(req.getName()).getId(), 4);
        assertEquals(2, ds.get(0).getHandleStatus().intValue(), ds.get(0).getHandleFailReason());
        assertEquals("30", ds.get(0).getP1());
        assertEquals(mk.getId(), ds.get(0).getMarketUserId());
        assertEquals("字段（Age）的格式不正确，请输入数值。", ds.get(1).getValidateFailReason());
        assertEquals("绑定人在系统中不存在", ds.get(2).getValidateFailReason());
        assertEquals("手机线索未找到", ds.get(3).getValidateFailReason());
        CrmLeadsInfoResp lead = leadNow(m1);
        assertEquals("Wang", lead.getName());
        assertEquals("30", lead.getFields().get("p1"));
        assertEquals(mk.getId(), lead.getMarketUserId());
        // The binding user came from column 4, which held the same identifier as the marketer.
        assertEquals(mk.getId(), lead.getBindingUserId());
        assertEquals(ch.getId(), lead.getChannelId());
        assertEquals(intent.getId(), lead.getStageId());
        // The lead had no tags before, so it holds exactly the row's one tag.
        assertEquals(gold, leadTags(lead));
        assertEquals(ch.getNum(), store.existing(biz.getId(), lead.getCustomerNum()).getDetail().getChannelId());
    }

    @Test
    void addAgainFollowsTheTasksOwnInputType() throws Exception {
        List<String> gold = tags("Level", "gold");
        WeworkContact c = unionContact("Li Lei", null, me);
        WeworkContact c2 = unionContact("Han Meimei", null, me);
        CustomerUpdateAddReq req = manual(1, null, null, 1, null);
        req.setInputType(2);
        // The first task is a sheet import, so addAgain must also receive a file even though
        // customers are set.
        req.setRemarkNameHandleWay(1);
        String num = service.add(req, xlsx(CustomerUpdateImportUtil.WEWORK_CUSTOMER_EXCEL_HEADER,
                new String[]{c.getUnionid(), "", "Level", "gold"}));
        finished(num);
        CustomerUpdateTask task = task(req.getName());
        handled(task.getId(), 1);

        CustomerUpdateAddReq again = new CustomerUpdateAddReq();
        again.setId(task.getNum());
        again.setCustomers(list(c2.getUnionid()));
        // Customers alone are not enough for a sheet task, and the refusal names the missing file.
        assertEquals("上传文件不能为空", assertThrows(BusinessException.class, () -> service.addAgain(again, null)).getMessage());
        String againNum = service.addAgain(again, xlsx(CustomerUpdateImportUtil.WEWORK_CUSTOMER_EXCEL_HEADER,
                new String[]{c2.getUnionid(), "", "Level", "gold"}));
        assertEquals(1, finished(againNum).getSuccessCount());
        // The second import adds a second detail to the same task instead of creating a task.
        List<CustomerUpdateTaskDetail> ds = handled(task.getId(), 2);
        assertEquals(2, ds.get(1).getHandleStatus().intValue(), ds.get(1).getHandleFailReason());
        assertEquals(gold, dbTags(me, c2));

        CustomerUpdateAddReq typed = manual(1, list(c.getUnionid()), gold, 1, null);
        service.add(typed, null);
        again.setId(task(typed.getName()).getNum());
        again.setCustomers(null);
        // For a typed-in task, addAgain with no customers is refused, the reverse of the sheet
        // case above.
        assertEquals("手工输入客户微信UnionID不能为空", assertThrows(BusinessException.class, () -> service.addAgain(again, null)).getMessage());
        assertEquals("请求参数不合法", assertThrows(BusinessException.class, () -> service.progress(idOf("no-such-import"))).getMessage());
    }

    @Test
    void uploadsThatAreNoTemplateAreRefused() throws Exception {
        CustomerUpdateAddReq req = manual(1, null, null, 1, null);
        req.setInputType(2);
        req.setRemarkNameHandleWay(1);
        Function<MockMultipartFile, String> add = f -> assertThrows(BusinessException.class, () -> service.add(req, f)).getMessage();
        // Bytes that are not a workbook are refused before any header check.
        assertEquals("Excel格式不正确", add.apply(new MockMultipartFile("file", "a.xlsx", null, "not a sheet".getBytes())));
        assertEquals("模板头部信息校验失败，请下载正确模板后上传",
                add.apply(xlsx(list("unionId", "手机号"), new String[]{"u", "1"})));
        assertEquals("上传的文件中没有任何有效数据", add.apply(xlsx(CustomerUpdateImportUtil.WEWORK_CUSTOMER_EXCEL_HEADER)));
        // Rows made only of empty or blank cells count as no data, the same as a header-only
        // sheet.
        assertEquals("上传的文件中没有任何有效数据", add.apply(xlsx(CustomerUpdateImportUtil.WEWORK_CUSTOMER_EXCEL_HEADER,
                new String[]{""}, new String[]{" "})));
        // With a header-only sheet the remark-way error is raised instead of the no-data one, so
        // that check runs before the rows are read, and it throws IllegalArgumentException.
        req.setRemarkNameHandleWay(null);
        assertEquals("备注名导入值不能为空", assertThrows(IllegalArgumentException.class,
                () -> service.add(req, xlsx(CustomerUpdateImportUtil.WEWORK_CUSTOMER_EXCEL_HEADER))).getMessage());
        CustomerUpdateTask probe = new CustomerUpdateTask();
        probe.setBizId(biz.getId());
        // None of the refused uploads stored a task.
        assertEquals(0, taskMapper.selectCount(probe));
    }

    @Test
    void listShowsManagedTasksAndAddAgainAppendsToTheTask() throws Exception {
        WeworkContact c = unionContact("Li Lei", null, me);
        WeworkContact c2 = unionContact("Han Meimei", null, me);
        Channel ch = channel("Fair");
        List<String> gold = tags("Level", "gold");
        CustomerUpdateAddReq req = manual(1, list(c.getUnionid()), gold, 1, ch.getNum());
        service.add(req, null);
        CustomerUpdateTask task = task(req.getName());
        handled(task.getId(), 1);
        User colleague = new User();
        colleague.setBizId(biz.getId());
        colleague.setName("colleague");
        colleague.setIsDeleted(0);
        userMapper.insertSelective(colleague);
        // A task created by another user of the same business, written directly through the
        // mapper.
        CustomerUpdateTask theirs = new CustomerUpdateTask();
        theirs.setBizId(biz.getId());
        theirs.setNum("t" + uid());
        theirs.setName("theirs");
        theirs.setTaskType(1);
        theirs.setInputType(1);
        theirs.setCreateBy(colleague.getId());
        theirs.setIsDeleted(0);
        taskMapper.insertSelective(theirs);

        CustomerUpdateListReq listReq = new CustomerUpdateListReq();
        listReq.setPageDto(page());
        List<CustomerUpdateResp> tasks = service.list(listReq);
        assertEquals(1, tasks.size());
        // The total count is written back into the request's PageDto.
        assertEquals(1, listReq.getPageDto().getCount().intValue());
        CustomerUpdateResp resp = tasks.get(0);
        // The task's id in the response is its num, and the channel id is the channel's num too.
        // The creator is shown by name, and a finished task can be imported again (1).
        assertEquals(Arrays.asList(task.getNum(), 1, 1, 1, "operator", ch.getNum(), "Fair"), Arrays.asList(resp.getId(),
                resp.getImportCount(), resp.getSuccessCount(), resp.getIsCanImportAgain(), resp.getCreatorName(),
                resp.getChannelId(), resp.getChannelName()));
        assertEquals("gold", resp.getTags().get(0).getName());
        listReq.setCreatorId(colleague.getId());
        // Filtering by the colleague returns nothing, matching the unfiltered list, which held
        // only the caller's task.
        assertEquals(0, service.list(listReq).size());

        CustomerListReq customers = new CustomerListReq();
        customers.setId(task.getNum());
        customers.setPageDto(page());
        List<CustomerListResp> rows = service.customerList(customers);
        assertEquals(1, rows.size());
        assertEquals(c.getCustomerNum(), rows.get(0).getCustomerNum());
        assertEquals(2, rows.get(0).getHandleStatus().intValue());
        assertEquals("Fair", rows.get(0).getChannelName());

        CustomerUpdateAddReq again = new CustomerUpdateAddReq();
        again.setId(task.getNum());
        again.setCustomers(list(c2.getUnionid()));
        // A typed-in task appends the new customers and, like add, returns an empty string.
        assertEquals("", service.addAgain(again, null));
        handled(task.getId(), 2);
        listReq.setCreatorId(null);
        // Both customers of the task now count as successes.
        assertEquals(2, service.list(listReq).get(0).getSuccessCount().intValue());
        assertEquals(ch.getNum(), store.existing(biz.getId(), c2.getCustomerNum()).getDetail().getChannelId());

        // Another business's task is not found.
        CustomerUpdateTask foreign = new CustomerUpdateTask();
        // Negating the business id gives a business that is not the caller's.
        foreign.setBizId(-biz.getId());
        foreign.setNum("t" + uid());
        foreign.setName("foreign");
        foreign.setIsDeleted(0);
        taskMapper.insertSelective(foreign);
        customers.setId(foreign.getNum());
        // customerList and addAgain both refuse a task of another business, but with different
        // messages.
        assertEquals("请求参数不合法", assertThrows(BusinessException.class, () -> service.customerList(customers)).getMessage());
        again.setId(foreign.getNum());
        assertEquals("任务id参数不合法", assertThrows(BusinessException.class, () -> service.addAgain(again, null)).getMessage());
    }

    @Test
    void progressOfAnotherBusinesssImportIsRefused() {
        CustomerUpdateImportRecord foreign = new CustomerUpdateImportRecord();
        foreign.setBizId(-biz.getId());
        foreign.setNum("ir" + uid());
        foreign.setResultFileUrl("http://files/errors.xlsx");
        foreign.setIsDeleted(0);
        importRecordMapper.insertSelective(foreign);
        // An import record of another business is refused in the same way as an unknown import
        // num.
        assertEquals("请求参数不合法", assertThrows(BusinessException.class, () -> service.progress(idOf(foreign.getNum()))).getMessage());
    }
}
