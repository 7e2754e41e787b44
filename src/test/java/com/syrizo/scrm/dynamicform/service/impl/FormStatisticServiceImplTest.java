/*
 * Builds released forms, drives visitors through share, open and submit, then checks what the
 * statistic service reports about them. The first test checks counts, the per-visitor customer
 * list, answers, sharer totals and the xlsx export. The second test checks the CRM lead list and
 * its export. Both tests go through FormTestSupport's helpers in a fixed order: the form is added,
 * then released, then shared, then opened and then submitted; the share number comes from the
 * release, and each submit needs the access number of its open. rows() decodes the workbook
 * written into the mock response so that exports can be compared as plain strings.
 */
package com.syrizo.scrm.dynamicform.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cn.mirevo.crm.common.service.CrmProductLineService;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.dynamicForm.entity.DynamicFormAccessLog;
import com.syrizo.scrm.dal.system.entity.Package;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dynamicform.dto.CrmCustomerAllocDto;
import com.syrizo.scrm.dynamicform.dto.CrmFieldDto;
import com.syrizo.scrm.dynamicform.dto.CustomerListItemDto;
import com.syrizo.scrm.dynamicform.dto.DynamicFormDto;
import com.syrizo.scrm.dynamicform.dto.FormReleaseDto;
import com.syrizo.scrm.dynamicform.dto.FormStatisticDto;
import com.syrizo.scrm.dynamicform.dto.QueryCustomerListDto;
import com.syrizo.scrm.dynamicform.dto.QuerySubmitListDto;
import com.syrizo.scrm.dynamicform.dto.ShareListItemDto;
import com.syrizo.scrm.dynamicform.dto.StatisticInfoDto;
import com.syrizo.scrm.dynamicform.dto.SubmitListItemDto;
import com.syrizo.scrm.dynamicform.service.FormStatisticService;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.ThreadLocalRandom;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;

/** What a released form gathered: counts, the visitors and their answers, the sharers, the exports, the CRM leads. */
@SpringBootTest(classes = Main.class)
class FormStatisticServiceImplTest extends FormTestSupport {
    @Autowired FormStatisticService service;
    /**
     * packageMapper and productLineService are used only by the CRM test, to give the business a
     * package and a product line.
     */
    @Autowired PackageMapper packageMapper;
    @Autowired CrmProductLineService productLineService;

    @Test
    void countsVisitorsAnswersSharersAndTheExportOfAForm() throws Exception {
        // t.get(0) is the "男客" tag and t.get(1) is "打开过"; the customer-list checks below depend on
        // that order.
        List<String> t = tags("表单" + uid(), "男客", "打开过");
        DynamicFormDto dto = formDto("统计", ele("name", "姓名", 1, 0), ele("sex", "性别", 0, 0));
        // Answering "男" to the sex element should attach t.get(0) to the answering contact.
        dto.setTitleTags(Collections.singletonList(titleTag("sex", "男", t.get(0))));
        String num = formService.add(dto);
        FormReleaseDto release = releaseDto(num, defaultGroup());
        release.setAttachTag(1);
        // With attachTag on, an open adds the access tag. Visitor b, opening without a contact id,
        // still ends with no tags.
        release.setAccessTagIds(Collections.singletonList(t.get(1)));
        formService.release(release);
        String shareNum = share(num);
        WeworkContact c = contact("Li Lei");
        relate(me, c, new Date());
        String a = "a" + uid(), b = "b" + uid();
        // Visitor a opens once and submits, and b opens twice without submitting: 3 opens, 1
        // submit and 2 distinct visitors.
        submit(open(shareNum, a, c.getContactId(), "Li", "127.0.0.1").getNum(), "name", "李雷", "sex", "男");
        open(shareNum, b, null, "路人", "192.168.1.2");
        open(shareNum, b, null, "路人", "192.168.1.2");

        StatisticInfoDto info = service.info(id(num));
        // Everything happened today, so the today and total figures match; 1 submit over 3 opens
        // gives "33.33%". "operator" is the name set in sharerLogin.
        assertEquals(Arrays.asList(3, 1, "33.33%", 3, 1, "33.33%", "默认分组", "operator"), Arrays.asList(info.getTodayOpenCount(),
                info.getTodaySubmitCount(), info.getTodaySubmitPercent(), info.getOpenCount(), info.getSubmitCount(), info.getSubmitPercent(),
                info.getGroupName(), info.getCreateBy()));
        assertEquals("打开过", info.getAccessTags().get(0).getName());
        FormStatisticDto sidebar = service.statistic(id(num));
        assertEquals(Arrays.asList(3, 1, 3, 1), Arrays.asList(sidebar.getTodayOpenCount(), sidebar.getTodaySubmitCount(),
                sidebar.getOpenCount(), sidebar.getSubmitCount()));

        QueryCustomerListDto customers = new QueryCustomerListDto();
        customers.setId(num);
        customers.setPageDto(new PageDto());
        List<CustomerListItemDto> list = service.customerList(customers);
        // The count is 2, not 3, because the customer list has one row per visitor uniqId; b,
        // whose opens came later, is listed first.
        assertEquals(2, (int) customers.getPageDto().getCount());
        assertEquals(Arrays.asList(b, a), list.stream().map(CustomerListItemDto::getUniqId).collect(Collectors.toList()));
        CustomerListItemDto li = list.get(1);
        assertEquals(Arrays.asList("Li", "本机", 1, Collections.singletonList("operator")), Arrays.asList(li.getNickname(), li.getCity(),
                li.getSubmitCount(), li.getShareNames()));
        assertEquals(new HashSet<>(Arrays.asList("男客", "打开过")), new HashSet<>(li.getTags()));
        assertNotNull(li.getSubmitTime());
        assertEquals(Arrays.asList(0, Collections.emptyList()), Arrays.asList(list.get(0).getSubmitCount(), list.get(0).getTags()));
        assertEquals(new HashSet<>(Arrays.asList("本机", "局域网")), new HashSet<>(service.customerCityList(id(num))));
        // The same query dto is reused with a city filter, which narrows the list to visitor b
        // alone.
        customers.setCity("局域网");
        assertEquals(Collections.singletonList(b), service.customerList(customers).stream().map(CustomerListItemDto::getUniqId)
                .collect(Collectors.toList()));

        QuerySubmitListDto submits = new QuerySubmitListDto();
        submits.setId(num);
        submits.setUniqId(a);
        SubmitListItemDto answered = service.submitList(submits).get(0);
        // The answers come back in the form's element order, name then sex, whatever order they
        // were sent in.
        assertEquals(Arrays.asList("name", "sex"), answered.getSubmitList().stream().map(d -> d.getKey()).collect(Collectors.toList()));

        ShareListItemDto sharer = service.shareList(id(num)).get(0);
        // Sharer totals: 3 clicks, 1 submit, 2 distinct people who clicked and 1 who submitted.
        assertEquals(Arrays.asList("operator", 3, 1, 2, 1), Arrays.asList(sharer.getName(), sharer.getClickCount(), sharer.getSubmitCount(),
                sharer.getClickPersonCount(), sharer.getSubmitPersonCount()));

        MockHttpServletResponse response = new MockHttpServletResponse();
        service.export(num, response);
        List<List<String>> rows = rows(response);
        // rows() stops at the last cell present, so row 0 holds three cells: "必填" sits over 姓名
        // (required 1), and 性别 (required 0) has no mark.
        assertEquals(Arrays.asList("", "", "必填"), rows.get(0));
        assertEquals(Arrays.asList("填写人", "填写时间", "姓名", "性别"), rows.get(1));
        // Cell 1 is the submit time, which varies, so it is skipped; b never submitted, so there
        // are only 3 rows.
        assertEquals(Arrays.asList("Li", "李雷", "男"), Arrays.asList(rows.get(2).get(0), rows.get(2).get(2), rows.get(2).get(3)));
        assertEquals(3, rows.size());
    }

    @Test
    void theCrmLeadsOfTheSubmitsAndWhoTheyWentTo() throws Exception {
        Package crm = new Package();
        crm.setSystemId(2L);
        // The package is inserted and its id is stored in the business's pkgIds before the product
        // line is added.
        packageMapper.insertSelective(crm);
        biz.setPkgIds(crm.getId().toString());
        businessCustomerMapper.updateByPrimaryKeySelective(biz);
        String line = productLineService.addProductLine(biz.getId(), "课程").getNum();
        DynamicFormDto dto = formDto("留资", ele("mobile", "手机", 1, 0), ele("name", "姓名", 1, 0));
        dto.setLeadsSyncSwitch(1);
        dto.setCrmProductLine(line);
        // Lead sync is on, with the product line and the two element keys mapped as CRM fields.
        dto.setCrmFieldList(Arrays.asList(field("mobile"), field("name")));
        String num = formService.add(dto);
        formService.release(releaseDto(num, defaultGroup()));
        // "136" plus an 8-digit zero-padded number: nextInt returning 1234 gives "13600001234", 11
        // digits.
        String mobile = "136" + String.format("%08d", ThreadLocalRandom.current().nextInt(100_000_000));
        DynamicFormAccessLog opened = open(share(num), "v" + uid(), null, "访客", "127.0.0.1");
        submit(opened.getNum(), "mobile", mobile, "name", "王五");

        QueryCustomerListDto query = new QueryCustomerListDto();
        query.setId(num);
        query.setPageDto(new PageDto());
        CrmCustomerAllocDto alloc = service.queryCrmAllocList(query).get(0);
        assertEquals(1, (int) query.getPageDto().getCount());
        // crmAlloc holds the id of the logged-in user, the user the lead was allocated to.
        assertEquals(Arrays.asList("访客", user.getId().toString()), Arrays.asList(alloc.getNickname(), alloc.getCrmAlloc()));
        assertEquals(Arrays.asList(mobile, "王五"), alloc.getSubmitList().stream().map(d -> d.getValue()).collect(Collectors.toList()));

        MockHttpServletResponse response = new MockHttpServletResponse();
        service.exportAlloc(num, response);
        List<List<String>> rows = rows(response);
        // The fixed columns come first, then one column per mapped field, then submit time and
        // allocation.
        assertEquals(Arrays.asList("客户", "城市", "ip", "手机", "姓名", "提交时间", "分配情况"), rows.get(0));
        // subList(0, 5) stops before index 5, the varying submit time; index 6 holds the
        // allocation.
        assertEquals(Arrays.asList("访客", "本机", "127.0.0.1", mobile, "王五"), rows.get(1).subList(0, 5));
        assertEquals(user.getId().toString(), rows.get(1).get(6));

        // Setting the id makes mod update this form. Once lead sync is off, the alloc list comes
        // back empty, even for the submit already made.
        dto.setId(num);
        dto.setLeadsSyncSwitch(0);
        formService.mod(dto);
        assertEquals(Collections.emptyList(), service.queryCrmAllocList(query));
    }

    /**
     * Only the key is set; the form matches it to an element key.
     */
    static CrmFieldDto field(String key) {
        CrmFieldDto f = new CrmFieldDto();
        f.setKey(key);
        return f;
    }

    /** The cells of the first sheet of the xlsx written to the response, as text ("" for a missing cell). */
    static List<List<String>> rows(MockHttpServletResponse response) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            Sheet sheet = wb.getSheetAt(0);
            // Iterating the sheet gives only rows that exist, so absent rows add nothing.
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                // getLastCellNum is one past the last cell index (-1 for a row with no cells).
                // Gaps before it become "", and cell.toString gives POI's text form of each cell.
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    Cell cell = row.getCell(i);
                    cells.add(cell == null ? "" : cell.toString());
                }
                rows.add(cells);
            }
        }
        return rows;
    }
}
