/*
 * Tests for the phone-number Excel import and the two Excel exports of an add-friend task.
 * `template()` builds an xlsx laid out like the import template, and `cells()` reads a sheet back
 * as rows of strings. The import tests check the counts, the accepted phone/remark pairs, and the
 * annotated copy fetched from the returned URL, along with the refusals for a wrong header, a
 * wrong sheet count and a file that is not Excel. The export test creates a one-phone task through
 * `TelAddFriendService`, then reads the per-phone export as xls and the per-member export as xlsx.
 */
package com.syrizo.scrm.teladdfriend.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.addfriend.TelAndRemarkDto;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskMapper;
import com.syrizo.scrm.teladdfriend.dto.DownloadTelReqDto;
import com.syrizo.scrm.teladdfriend.dto.ImportResultDto;
import com.syrizo.scrm.teladdfriend.dto.TaskWeworkUserAddFriendReq;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendAddReqDto;
import com.syrizo.scrm.teladdfriend.service.ImportFileService;
import com.syrizo.scrm.teladdfriend.service.TelAddFriendService;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.client.RestTemplate;

/** The phone import (checked row by row, the annotated file kept on OSS) and the task's Excel exports. */
@SpringBootTest(classes = Main.class)
class ImportFileServiceImplTest extends ContactTestSupport {
    @Autowired ImportFileService service;
    @Autowired TelAddFriendService telAddFriendService;
    @Autowired TelAddFriendTaskMapper taskMapper;

    /** An xlsx of the import template: four lines of notes, the header on the fifth row, then the rows given (a null row is left out of the file). */
    static byte[] template(String first, String second, String[]... rows) throws Exception {
        // Try-with-resources closes both the workbook and the stream, and `toByteArray` runs after
        // `write` has finished.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            for (int i = 0; i < 4; i++) {
                sheet.createRow(i).createCell(0).setCellValue("note " + i);
            }
            Row header = sheet.createRow(4);
            header.createCell(0).setCellValue(first);
            header.createCell(1).setCellValue(second);
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] == null) {
                    continue;
                }
                // The sheet row stays 5 + i even when earlier entries were skipped, so a null
                // entry leaves a gap: {a, null, b} fills rows 5 and 7 only.
                Row row = sheet.createRow(5 + i);
                for (int j = 0; j < rows[i].length; j++) {
                    // A null value creates no cell at all, which differs from a cell holding an
                    // empty string.
                    if (rows[i][j] != null) {
                        row.createCell(j).setCellValue(rows[i][j]);
                    }
                }
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    static List<List<String>> cells(Sheet sheet) {
        List<List<String>> rows = new ArrayList<>();
        // Iterating a sheet visits only rows that exist, so after a gap a list index is no longer
        // the sheet row number.
        for (Row row : sheet) {
            List<String> cells = new ArrayList<>();
            // `getLastCellNum` is one past the last cell index, or -1 for a row with no cells,
            // which leaves that row empty; cells missing in between are read as null.
            for (int j = 0; j < row.getLastCellNum(); j++) {
                Cell c = row.getCell(j);
                // `getStringCellValue` only works on string or blank cells, so every cell read
                // must hold text.
                cells.add(c == null ? null : c.getStringCellValue());
            }
            rows.add(cells);
        }
        return rows;
    }

    @Test
    void importCountsTheRowsAndKeepsTheAnnotatedFile() throws Exception {
        ImportResultDto result = service.importExcelFile(new ByteArrayInputStream(template("手机号（必填）", "备注名",
                new String[] {"13800000001", "Ann"}, new String[] {"123", "x"}, new String[] {"13800000001", "again"},
                new String[] {"", ""}, new String[] {"13800000002"}, new String[] {null, "only"})));
        // Of the six rows, the all-empty one is not counted, giving 5; "123" and the missing phone
        // are invalid (2); the repeat of 13800000001 is a duplicate (1).
        assertEquals(Arrays.asList(5, 2, 1), Arrays.asList(result.getTotalCount(), result.getInvalidCount(), result.getDuplicateCount()));
        // The phone with no remark cell comes back with an empty remark, since a null remark would
        // print "null".
        assertEquals(Arrays.asList("13800000001:Ann", "13800000002:"), result.getTelAndRemarkDtos().stream()
                .map(t -> t.getTel() + ":" + t.getRemark()).collect(Collectors.toList()));

        // The annotated copy is fetched with a plain `RestTemplate`, so the returned file URL must
        // be reachable over HTTP from the test.
        byte[] kept = new RestTemplate().getForObject(result.getFileUrl(), byte[].class);
        try (Workbook book = new XSSFWorkbook(new ByteArrayInputStream(kept))) {
            List<List<String>> rows = cells(book.getSheetAt(0));
            // No gap was left, so list indexes match sheet rows: the header on row 4 gains an
            // error column, and each refused row carries its reason in that column.
            assertEquals(Arrays.asList("手机号（必填）", "备注名", "错误信息"), rows.get(4));
            assertEquals(Arrays.asList("123", "x", "手机号格式不正确"), rows.get(6));
            assertEquals(Arrays.asList("13800000001", "again", "手机号重复"), rows.get(7));
            assertEquals(Arrays.asList(null, "only", "手机号未填写"), rows.get(10));
        }
    }

    @Test
    void aMissingRowBetweenRowsDropsNoRow() throws Exception {
        ImportResultDto result = service.importExcelFile(new ByteArrayInputStream(template("手机号（必填）", "备注名",
                new String[] {"13800000011", "Ann"}, null, new String[] {"13800000012", "Bob"})));
        assertEquals(2, result.getTotalCount());
        assertEquals(Arrays.asList("13800000011:Ann", "13800000012:Bob"), result.getTelAndRemarkDtos().stream()
                .map(t -> t.getTel() + ":" + t.getRemark()).collect(Collectors.toList()));
    }

    @Test
    void anImportOfAnotherShapeIsRefused() throws Exception {
        BusinessException header = assertThrows(BusinessException.class,
                () -> service.importExcelFile(new ByteArrayInputStream(template("手机号", "备注名"))));
        assertEquals(Arrays.asList(CommonErrorCode.PARAM_ERROR, "表头第一列不为【手机号（必填）】"), Arrays.asList(header.getErrorCode(), header.getMessage()));
        byte[] twoSheets;
        // A workbook with two empty sheets is refused for its sheet count before any header is
        // read.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            book.createSheet("a");
            book.createSheet("b");
            book.write(out);
            twoSheets = out.toByteArray();
        }
        assertEquals("excel文件中sheet页数不为1", assertThrows(BusinessException.class,
                () -> service.importExcelFile(new ByteArrayInputStream(twoSheets))).getMessage());
        BusinessException notExcel = assertThrows(BusinessException.class,
                () -> service.importExcelFile(new ByteArrayInputStream("tel,remark".getBytes("UTF-8"))));
        assertEquals(Arrays.asList(CommonErrorCode.BUSINESS_ERROR, "导入文件格式不正确"), Arrays.asList(notExcel.getErrorCode(), notExcel.getMessage()));
    }

    @Test
    void theTaskIsExportedPerPhoneAndPerMember() throws Exception {
        TelAddFriendAddReqDto req = new TelAddFriendAddReqDto();
        String id = uid();
        // The slash and colon are expected to become dashes in the export's sheet name, since
        // Excel does not allow either character there.
        req.setTaskName("fair/2024:" + id);
        req.setAddType(2);
        req.setIsDistinct(0);
        TelAndRemarkDto ann = new TelAndRemarkDto();
        ann.setTel("13900000001");
        ann.setRemark("Ann");
        req.setTelAndRemarkDtos(new LinkedHashSet<>(Collections.singletonList(ann)));
        req.setWeworkUserNums(Collections.singleton(me.getNum()));
        // `add` returns the task's primary key, and the task number is read from the stored row.
        String taskNum = taskMapper.selectByPrimaryKey(telAddFriendService.add(req)).getNum();

        DownloadTelReqDto download = new DownloadTelReqDto();
        download.setTaskNum(taskNum);
        MockHttpServletResponse response = new MockHttpServletResponse();
        service.downLoadExcel(download, response);
        // This export is read as the older xls format, while the per-member export below is read
        // as xlsx.
        try (Workbook book = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("fair-2024-" + id, sheet.getSheetName());
            List<List<String>> rows = cells(sheet);
            assertEquals(Arrays.asList("电话号码", "任务备注名", "任务客户标签", "分配成员", "添加状态", "添加时间", "导入时间", "是否入群", "群名称"), rows.get(0));
            // Only the first six columns are compared; the tag and add-time cells are expected to
            // be empty and the member to be shown as "me".
            assertEquals(Arrays.asList("13900000001", "Ann", null, "me", "待添加", null), rows.get(1).subList(0, 6));
            assertEquals("否", rows.get(1).get(7));
        }

        TaskWeworkUserAddFriendReq perMember = new TaskWeworkUserAddFriendReq();
        perMember.setTaskNum(taskNum);
        response = new MockHttpServletResponse();
        service.exportTaskWeworkUserList(perMember, response);
        try (Workbook book = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals(Arrays.asList("成员", "分配客户总数", "待添加客户总数", "待通过客户总数", "成功添加客户数", "通过率", "完成率", "入群人数", "入群率"),
                    cells(sheet).get(0));
            assertEquals("me", sheet.getRow(1).getCell(0).getStringCellValue());
            // The count is written as a text cell, "1" for the single phone assigned to the
            // member.
            assertEquals("1", sheet.getRow(1).getCell(1).getStringCellValue());
        }
    }
}
