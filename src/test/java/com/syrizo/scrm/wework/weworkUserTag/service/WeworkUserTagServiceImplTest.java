/*
 * Integration test of importing a customer sheet and tagging the customers it matches. importExcel
 * reads the rows of an .xlsx file. handleContactRelation puts each row's risk tag on the contact
 * relations it matches, both remotely and in the local contact tag table, and removeData takes the
 * service tag off again. Remote tags are read back from a stub endpoint under the configured API
 * URL, and the test creates its own business customer, authorized token and relations, keyed by a
 * random uid.
 */
package com.syrizo.scrm.wework.weworkUserTag.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.ScrmTagService;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.wework.weworkUserTag.dto.ImportExcelDto;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/** Risk tags of an exported customer sheet put on the customers in WeChat Work and here, and the service tag taken off again. */
@SpringBootTest(classes = Main.class)
class WeworkUserTagServiceImplTest {
    @Autowired WeworkUserTagService weworkUserTagService;
    @Autowired ScrmTagService scrmTagService;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired CorpCustomizedTokenMapper tokenMapper;
    @Autowired WeworkContactRelationMapper relationMapper;
    @Autowired WeworkContactTagMapper contactTagMapper;
    @Value("${qyapi.customized.id}") String customizedId;
    @Value("${qyapi.api.url}") String apiUrl;

    final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    final String member = "alice" + uid;
    /**
     * Set in the test from the inserted business customer; relation and remoteTags read it and
     * must run after that.
     */
    String corpId;

    /**
     * Writes the sheet: a header, then rows of name, remark, risk type (columns 0, 1, 17), optionally contact type and
     * salesperson (columns 5, 16), and the fixed columns.
     */
    String sheet(Path dir, String[]... rows) throws Exception {
        Path file = dir.resolve("customers.xlsx");
        // Only the header's first cell is filled; importExcel returns one entry per data row and
        // none for the header.
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file.toFile())) {
            Row header = wb.createSheet().createRow(0);
            header.createCell(0).setCellValue("客户姓名");
            int i = 1;
            for (String[] r : rows) {
                Row row = wb.getSheetAt(0).createRow(i++);
                row.createCell(0).setCellValue(r[0]);
                row.createCell(1).setCellValue(r[1]);
                // Column 5 is the contact type: the default value gives contactType 0, and the
                // fourth row's other value gives 1.
                row.createCell(5).setCellValue(r.length > 3 ? r[3] : "微信用户");
                row.createCell(6).setCellValue("Alice");
                // Column 7 is the sheet's date, which the relations' add days are checked against.
                row.createCell(7).setCellValue("2024-05-06");
                // The phone is written inside single quotes, and importExcel returns it without
                // them.
                row.createCell(9).setCellValue("'13800000000'");
                // The member id sits between half-width brackets; the fourth row's full-width
                // brackets yield no member id.
                row.createCell(16).setCellValue(r.length > 4 ? r[4] : "Alice(" + member + ")");
                row.createCell(17).setCellValue(r[2]);
            }
            wb.write(out);
        }
        return file.toString();
    }

    String relation(String remark, LocalDateTime added) {
        WeworkContactRelation r = new WeworkContactRelation();
        r.setCorpId(corpId);
        r.setWeworkUserId(member);
        r.setContactId("wm" + UUID.randomUUID().toString().replace("-", ""));
        r.setRemark(remark);
        // Converted with the system default zone, so a time such as 23:30 stays on the same local
        // day.
        r.setAddTime(Date.from(added.atZone(ZoneId.systemDefault()).toInstant()));
        r.setIsDeleted(0);
        relationMapper.insertSelective(r);
        return r.getContactId();
    }

    List<?> remoteTags(String contactId) {
        // URI variables fill in the corp, member and contact; the stub answers with the tag ids it
        // holds for that contact.
        return new RestTemplate().getForObject(apiUrl + "/stub/wework/contact_tags?corpid={c}&userid={u}&external_userid={e}",
                List.class, corpId, member, contactId);
    }

    @Test
    void riskTagsOfTheSheetArePutOnTheMatchingCustomersAndTheServiceTagTakenOff(@TempDir Path dir) throws Exception {
        BusinessCustomer b = new BusinessCustomer();
        b.setCorpId("wwtg" + uid);
        b.setIsDeleted(0);
        // The customer's generated id serves as the bizId for the token and the tag lookups.
        businessCustomerMapper.insertSelective(b);
        corpId = b.getCorpId();
        CorpCustomizedToken t = new CorpCustomizedToken();
        t.setBizId(b.getId());
        t.setCorpId(corpId);
        t.setSuiteId(customizedId);
        t.setPermanentCode("permanent-" + uid);
        t.setIsAuth(1);
        tokenMapper.insertSelective(t);
        // Tag ids looked up by group and tag name for this biz.
        String careful = scrmTagService.getTagIdByNames(b.getId(), "风险类型", "C2谨慎型");
        String service = scrmTagService.getTagIdByNames(b.getId(), "服务", "G服务关系");
        // Two relations on the sheet's day, one late at night, and a third with a matching remark
        // added the day after.
        String zhang = relation("张三-" + uid, LocalDateTime.of(2024, 5, 6, 23, 30));
        String li = relation("李四-" + uid, LocalDateTime.of(2024, 5, 6, 9, 0));
        relation("王五-" + uid, LocalDateTime.of(2024, 5, 7, 9, 0));

        // Rows: a careful risk type, the service tag, a risk value that comes back with a suffix,
        // and a row of the other contact type whose salesperson uses full-width brackets.
        List<ImportExcelDto> rows = weworkUserTagService.importExcel(sheet(dir,
                new String[] {"张三", "张三-" + uid, "C2谨慎型"},
                new String[] {"李四", "李四-" + uid, "G服务关系"},
                new String[] {"王五", "王五-" + uid, "稳健型"},
                new String[] {"赵六", "赵六-" + uid, "默认型", "企业微信用户", "Alice（" + member + "）"}));
        assertEquals(4, rows.size(), "the header row is skipped");
        ImportExcelDto first = rows.get(0);
        assertEquals(member, first.getWeworkUserId());
        assertEquals("13800000000", first.getPhone());
        assertEquals(0, first.getContactType());
        assertEquals("稳健型（旧）", rows.get(2).getRiskTag());
        assertEquals(1, rows.get(3).getContactType());
        assertNull(rows.get(3).getWeworkUserId(), "a salesperson without half-width brackets names no member");
        // A file that does not exist gives null, not an exception.
        assertNull(weworkUserTagService.importExcel(dir.resolve("none.xlsx").toString()));

        weworkUserTagService.handleContactRelation(rows, corpId);
        // Each matched relation gets exactly its row's tag remotely, whatever its time of day.
        assertEquals(Collections.singletonList(careful), remoteTags(zhang), "added late in the day of the sheet's date");
        assertEquals(Collections.singletonList(service), remoteTags(li));
        WeworkContactTag query = new WeworkContactTag();
        query.setCorpId(corpId);
        // toMap throws on a second row for the same contact, so this also checks there is one
        // local tag row per tagged contact.
        Map<String, String> local = contactTagMapper.select(query).stream()
                .collect(Collectors.toMap(WeworkContactTag::getContactId, WeworkContactTag::getTagId));
        assertEquals(2, local.size(), "王五 was added on another day");
        assertEquals(careful, local.get(zhang));

        // removeData takes off only the service tag: li loses it remotely and its local row is
        // marked deleted, while zhang keeps the careful tag.
        weworkUserTagService.removeData(corpId);
        assertTrue(remoteTags(li).isEmpty());
        assertEquals(Collections.singletonList(careful), remoteTags(zhang));
        Map<String, Integer> deleted = contactTagMapper.select(query).stream()
                .collect(Collectors.toMap(WeworkContactTag::getContactId, WeworkContactTag::getIsDeleted));
        assertEquals(0, deleted.get(zhang));
        assertEquals(1, deleted.get(li));
    }
}
