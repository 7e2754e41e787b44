/*
 * Runs the redeem-code service end to end inside a Spring Boot context. A small in-memory workbook
 * builder feeds the import. The imported codes are saved as a named code set, which is then listed
 * and looked up through the mapper. Its codes are drawn for one contact inside a plan until none
 * are left, and the handed-out rows are read back both as a paged list and as an exported .xls
 * workbook. Later steps in each test rely on rows written by earlier ones, so the statements
 * cannot be reordered freely.
 */
package com.syrizo.scrm.marketing.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.marketing.entity.MarketingBounsCode;
import com.syrizo.scrm.dal.marketing.entity.MarketingBounsCodeSub;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingBounsCodeMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.marketing.dto.BounsAddReqDto;
import com.syrizo.scrm.marketing.dto.BounsAwardReqDto;
import com.syrizo.scrm.marketing.dto.BounsExportReqDto;
import com.syrizo.scrm.marketing.dto.BounsListRespDto;
import com.syrizo.scrm.marketing.dto.BounsReqDto;
import com.syrizo.scrm.marketing.dto.BounsSubListRespDto;
import com.syrizo.scrm.marketing.dto.BounsSubReqDto;
import com.syrizo.scrm.marketing.dto.ImportBoundResDto;
import com.syrizo.scrm.marketing.service.MarketingBounsService;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Redeem codes: imported from Excel, stored, listed, handed out to customers one by one, exported. */
@SpringBootTest(classes = Main.class)
class MarketingBounsServiceImplTest extends MarketingTestSupport {
    @Autowired MarketingBounsService bounsService;
    /**
     * Used directly because the award request needs the stored code set's database id, while the
     * service's list only returns the set's number as a string.
     */
    @Autowired MarketingBounsCodeMapper codeMapper;

    /**
     * Builds an .xlsx workbook in memory with one sheet whose first column holds the given
     * strings, one per row from row 0 onward, and returns the written bytes; there is no header
     * row, so every string counts as an imported row.
     */
    static byte[] xlsx(String... cells) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet s = wb.createSheet();
            for (int i = 0; i < cells.length; i++) {
                s.createRow(i).createCell(0).setCellValue(cells[i]);
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void aCodeSetNamedWithASlashIsExported() throws Exception {
        BounsAddReqDto add = new BounsAddReqDto();
        add.setName("6/18 codes " + uid());
        // Copied into an ArrayList so the request holds a resizable list rather than the
        // fixed-size view that Arrays.asList returns.
        add.setBounsList(new ArrayList<>(Arrays.asList("S1")));
        bounsService.addBouns(add);
        BounsReqDto page = new BounsReqDto();
        page.setPageDto(new PageDto());
        BounsExportReqDto exp = new BounsExportReqDto();
        exp.setId(bounsService.getBounsList(page).get(0).getId());
        MockHttpServletResponse response = new MockHttpServletResponse();
        bounsService.exportBounsExcel(exp, response);
        // The response body parses as HSSF, so the export is the older .xls format; row 0 is the
        // header, and row 1 column 0 carries the single code.
        try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            assertEquals("S1", wb.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    void codesAreImportedAddedAndHandedOutOnce() throws Exception {
        // Four rows go in: a duplicate "A1" and a blank " " are dropped. The expected result is
        // the distinct non-blank codes in first-seen order [A1, B2], with total 4 counting every
        // row and valid 2.
        ImportBoundResDto imported = bounsService.importBounsExcel(new ByteArrayInputStream(xlsx("A1", "B2", "A1", " ")));
        assertEquals(Arrays.asList("A1", "B2"), imported.getBounsList());
        assertEquals(4, imported.getTotalCount());
        assertEquals(2, imported.getValidCount());
        // A sheet with no usable code and bytes that are not a workbook at all both surface as
        // BusinessException rather than as a raw parse error.
        assertThrows(BusinessException.class, () -> bounsService.importBounsExcel(new ByteArrayInputStream(xlsx(" "))));
        assertThrows(BusinessException.class, () -> bounsService.importBounsExcel(new ByteArrayInputStream(new byte[]{1, 2, 3})));

        BounsAddReqDto add = new BounsAddReqDto();
        add.setName("codes-" + uid());
        add.setBounsList(new ArrayList<>(imported.getBounsList()));
        bounsService.addBouns(add);
        BounsReqDto page = new BounsReqDto();
        page.setPageDto(new PageDto());
        List<BounsListRespDto> list = bounsService.getBounsList(page);
        // Only this one set is expected in the unfiltered listing, and the total (1) is written
        // back into the PageDto passed in.
        assertEquals(1, list.size());
        assertEquals(add.getName(), list.get(0).getCodeName());
        assertEquals("operator", list.get(0).getCreatorName());
        assertEquals(1, page.getPageDto().getCount());
        String num = list.get(0).getId();
        // The usable-set list returns the same single set, matched by its number.
        assertEquals(Arrays.asList(num), bounsService.getUseBounsList().stream().map(BounsListRespDto::getId).collect(Collectors.toList()));

        MarketingBounsCode code = codeMapper.getBounsByNum(num, corpId);
        MarketingPlan plan = add(planDto("bouns-" + uid()));
        WeworkContact lily = contact("Lily");
        BounsAwardReqDto award = new BounsAwardReqDto();
        award.setBounsId(code.getId());
        award.setMarketingId(plan.getId());
        award.setMarketingType(1);
        award.setContactId(lily.getContactId());
        award.setContactName("Lily");
        // Drawing twice with the same request yields both codes, so one contact may draw more than
        // once; the order of the draws is not fixed, hence the sorted comparison.
        MarketingBounsCodeSub first = bounsService.getBounsCode(award, corpId);
        MarketingBounsCodeSub second = bounsService.getBounsCode(award, corpId);
        assertEquals(Arrays.asList("A1", "B2"), Arrays.asList(first.getContent(), second.getContent()).stream().sorted().collect(Collectors.toList()));
        // Once the set is exhausted, a draw returns null instead of throwing.
        assertNull(bounsService.getBounsCode(award, corpId));
        award.setContactId(null);
        // The null contact id is rejected even though the set is already exhausted, so the
        // argument check runs before the exhausted case returns null.
        assertThrows(IllegalArgumentException.class, () -> bounsService.getBounsCode(award, corpId));

        BounsSubReqDto subs = new BounsSubReqDto();
        subs.setId(num);
        subs.setPageDto(new PageDto());
        // Each handed-out code appears as a row with status 1, joined with the contact's name and
        // the plan's name.
        List<BounsSubListRespDto> sent = bounsService.getBounsSubList(subs);
        assertEquals(2, sent.size());
        for (BounsSubListRespDto s : sent) {
            assertEquals(1, s.getStatus());
            assertEquals("Lily", s.getContactName());
            assertEquals(plan.getName(), s.getMarketingName());
        }
        subs.setId("no-" + uid());
        // An unknown set number is refused with BusinessException rather than returning an empty
        // page.
        assertThrows(BusinessException.class, () -> bounsService.getBounsSubList(subs));

        BounsExportReqDto exp = new BounsExportReqDto();
        exp.setId(num);
        MockHttpServletResponse response = new MockHttpServletResponse();
        bounsService.exportBounsExcel(exp, response);
        try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            Sheet s = wb.getSheetAt(0);
            assertEquals("码名称", s.getRow(0).getCell(0).getStringCellValue());
            // getLastRowNum is zero-based, so 2 means the header plus the two handed-out codes;
            // the test checks columns 1 (status text), 2 (contact) and 4 (plan name) and leaves
            // column 3 unchecked.
            assertEquals(2, s.getLastRowNum());
            for (int i = 1; i <= 2; i++) {
                Row r = s.getRow(i);
                assertEquals("已发放", r.getCell(1).getStringCellValue());
                assertEquals("Lily", r.getCell(2).getStringCellValue());
                assertEquals(plan.getName(), r.getCell(4).getStringCellValue());
            }
        }
    }
}
