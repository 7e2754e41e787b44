/*
 * Exercises the call-account service inside the running Spring context and its database: call
 * lines are added, listed, changed, disabled and deleted, and seats for a line are imported from
 * an xlsx workbook. Before each test, staff() binds a mock request with an admin session to the
 * thread, and logout() unbinds it afterwards. Account names carry a per-instance random uid, so
 * lines from earlier runs in the shared database never match. The tests also write rows straight
 * through the mappers, such as usage rows and occupied seats, to reach the states the service must
 * refuse.
 */
package com.syrizo.scrm.call.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.scrm.call.dto.req.CallAccountReqDto;
import com.syrizo.scrm.call.dto.req.CallAccountSeatReqDto;
import com.syrizo.scrm.call.dto.resp.CallAccountRespDto;
import com.syrizo.scrm.call.dto.resp.CallAccountSeatRespDto;
import com.syrizo.scrm.call.service.CallAccountService;
import com.syrizo.scrm.callback.Main;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.call.entity.CallAccount;
import com.syrizo.scrm.dal.call.entity.CallAccountSeat;
import com.syrizo.scrm.dal.call.entity.CallAccountUsing;
import com.syrizo.scrm.dal.call.mapper.CallAccountMapper;
import com.syrizo.scrm.dal.call.mapper.CallAccountSeatMapper;
import com.syrizo.scrm.dal.call.mapper.CallAccountUsingMapper;
import com.syrizo.scrm.roc.service.StaffService;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** The CS back office's call lines (supplier accounts) and their seats. */
@SpringBootTest(classes = Main.class)
class CallAccountServiceImplTest {
    /**
     * The service under test; the mappers below seed and read back the same tables directly.
     */
    @Autowired CallAccountService service;
    @Autowired CallAccountMapper callAccountMapper;
    @Autowired CallAccountUsingMapper callAccountUsingMapper;
    @Autowired CallAccountSeatMapper callAccountSeatMapper;
    @Autowired StaffService staffService;

    /**
     * Twelve characters of a random UUID, fresh for each test because JUnit Jupiter makes one
     * instance per test method; it suffixes every account name so a second run does not trip the
     * duplicate-line check.
     */
    final String uid = UUID.randomUUID().toString().substring(0, 12);

    @BeforeEach
    void staff() {
        // A mock request with its own session is bound to the thread through RequestContextHolder,
        // so request-scoped lookups during the test find it; authenticate then logs the admin into
        // that same session.
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpSession session = new MockHttpSession(null, UUID.randomUUID().toString());
        request.setSession(session);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request, new MockHttpServletResponse()));
        staffService.authenticate("admin", "admin#1234", session);
        staffService.getUserInfo();
    }

    @AfterEach
    void logout() {
        // Unbinds the request so the next test's staff() starts from an empty thread context.
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * Sets only supplier type, way type and config JSON; each test fills in any other field it
     * needs, such as num or account.
     */
    private static CallAccountReqDto req(Integer supplierType, Integer wayType, String configJson) {
        CallAccountReqDto req = new CallAccountReqDto();
        req.setSupplierType(supplierType);
        req.setWayType(wayType);
        req.setConfigJson(configJson);
        return req;
    }

    /**
     * Filters supplier-type-1 lines by account; the tests find a line this way by the accountName
     * they put in configJson, so the lookup relies on the account being taken from that JSON.
     */
    private List<CallAccountRespDto> list(String account) {
        CallAccountReqDto req = req(1, null, null);
        req.setAccount(account);
        return service.list(req);
    }

    /**
     * Row 0 is a header made of the given first title and two fixed titles, then the data rows
     * follow; e.g. xlsx("x", a, b) writes rows 0 to 2, which is why r runs up to rows.length
     * inclusive and data comes from rows[r - 1].
     */
    private static ByteArrayInputStream xlsx(String first, String[]... rows) throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet();
        String[] head = {first, "外显号（必填）", "归属地（必填）"};
        for (int r = 0; r <= rows.length; r++) {
            String[] cells = r == 0 ? head : rows[r - 1];
            Row row = sheet.createRow(r);
            for (int c = 0; c < cells.length; c++) {
                row.createCell(c).setCellValue(cells[c]);
            }
        }
        // The workbook is serialised and returned as a stream over its bytes, the form importSeat
        // takes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    void lineIsAddedChangedDisabledAndDeletedUnlessInUse() {
        service.add(req(1, 3, "{\"accountName\":\"acc" + uid + "\"}"));
        // The same supplier, way and accountName a second time is refused as an existing line.
        assertEquals("外呼线路已存在", assertThrows(IllegalArgumentException.class, () -> service.add(req(1, 3, "{\"accountName\":\"acc" + uid + "\"}"))).getMessage());
        // Supplier 2 with the same accountName-only config is refused with the empty-account
        // message, so the account check depends on the supplier type.
        assertEquals("外呼账号不能为空", assertThrows(RuntimeException.class, () -> service.add(req(2, 3, "{\"accountName\":\"x\"}"))).getMessage());
        CallAccountRespDto line = list("acc" + uid).get(0);
        assertEquals(3, line.getWayType().getId().intValue());

        // Renaming through mod keeps the num: the line is found under the new name with the same
        // num.
        CallAccountReqDto mod = req(1, 3, "{\"accountName\":\"new" + uid + "\"}");
        mod.setNum(line.getNum());
        service.mod(mod);
        assertEquals(line.getNum(), list("new" + uid).get(0).getNum());
        // Changing way type from 3 to 0 on an existing line is refused; supplier and way stay as
        // created.
        mod.setWayType(0);
        assertEquals("外呼服务商和模式不允许修改", assertThrows(RuntimeException.class, () -> service.mod(mod)).getMessage());

        CallAccount account = callAccountMapper.selectOne(CallAccount.builder().num(line.getNum()).build());
        // A usage row inserted directly marks the line as used by a business, and list then
        // reports that name in bizNameList.
        CallAccountUsing using = CallAccountUsing.builder().callAccountId(account.getId()).bizName("biz" + uid).build();
        callAccountUsingMapper.insertSelective(using);
        assertEquals(1, list("new" + uid).get(0).getBizNameList().size());
        CallAccountReqDto byNum = new CallAccountReqDto();
        byNum.setNum(line.getNum());
        // While a usage row exists, both enable and delete refuse with their own message.
        assertEquals("线路已被使用，需要禁用请移除相应的企业配置！", assertThrows(IllegalArgumentException.class, () -> service.enable(byNum)).getMessage());
        assertEquals("线路已被使用，需要删除请移除相应的企业配置！", assertThrows(IllegalArgumentException.class, () -> service.delete(byNum)).getMessage());
        callAccountUsingMapper.delete(using);
        // With the usage gone, enable with only num set leaves the line at isEnabled 0, and the
        // disabled line still shows in list until delete removes it.
        service.enable(byNum);
        assertEquals(0, callAccountMapper.selectByPrimaryKey(account.getId()).getIsEnabled().intValue());
        assertEquals(1, list("new" + uid).size());
        service.delete(byNum);
        assertEquals(0, list("new" + uid).size());
    }

    @Test
    void seatsAreImportedAndKeptWhileOccupied() throws Exception {
        // Supplier 0 with way 1 stores callLine from the config as the account's wayAccount, which
        // is how the row is looked up next.
        service.add(req(0, 1, "{\"callLine\":\"line" + uid + "\"}"));
        CallAccount account = callAccountMapper.selectOne(CallAccount.builder().wayAccount("line" + uid).build());
        // Rows: s2, then s1 twice with different numbers, then s3 with an empty location; only s1
        // and s2 come back, so a row missing a required cell is dropped and a repeated seat
        // appears once.
        List<CallAccountSeatRespDto> seats = service.importSeat(xlsx("坐席编号（必填）",
                new String[] {"s2", "02100000002", "上海"}, new String[] {"s1", "02100000001", "上海"},
                new String[] {"s1", "02100000009", "北京"}, new String[] {"s3", "02100000003", ""}));
        // Sorted because the order of the imported seats is not part of the check.
        assertEquals("s1,s2", seats.stream().map(CallAccountSeatRespDto::getSeat).sorted().collect(Collectors.joining(",")));
        // A header whose first cell is not the seat-number title is refused before any row is
        // read.
        assertEquals("表头第一列不为【坐席编号（必填）】", assertThrows(RuntimeException.class, () -> service.importSeat(xlsx("坐席"))).getMessage());

        CallAccountSeatReqDto add = new CallAccountSeatReqDto();
        add.setNum(account.getNum());
        add.setSeats(seats);
        service.addSeat(add);
        // s1 is marked occupied straight in the table, with business id 77 and name occupier.
        CallAccountSeat s1 = callAccountSeatMapper.selectOne(CallAccountSeat.builder().callAccountId(account.getId()).seat("s1").build());
        s1.setOccupyBizId(77L);
        s1.setOccupyBizName("occupier");
        callAccountSeatMapper.updateByPrimaryKeySelective(s1);
        // importing again keeps the occupied seat's merchant; leaving it out is refused
        service.addSeat(add);
        // Page 1 of size 10; seatList writes the total back into this PageDto, and the count of 2
        // shows the repeat addSeat did not duplicate seats.
        CallAccountSeatReqDto page = new CallAccountSeatReqDto();
        page.setNum(account.getNum());
        page.setPageDto(new PageDto());
        page.getPageDto().setPageNum(1);
        page.getPageDto().setPageSize(10);
        List<CallAccountSeatRespDto> listed = service.seatList(page);
        // s1 still carries the occupier's name, so re-importing kept the occupying business.
        assertEquals("s1", listed.get(0).getSeat());
        assertEquals("occupier", listed.get(0).getName());
        assertEquals(2, page.getPageDto().getCount().intValue());
        // Importing only s2 would drop the occupied s1, so addSeat refuses and names s1 in the
        // message.
        add.setSeats(seats.stream().filter(s -> s.getSeat().equals("s2")).collect(Collectors.toList()));
        assertEquals("[s1]坐席已被使用, 请重新导入", assertThrows(RuntimeException.class, () -> service.addSeat(add)).getMessage());
    }

    @Test
    void zhongTongLineWithoutAccountIsChanged() {
        // A supplier-4 line is inserted directly with an empty JSON config and no account; mod
        // must still accept it and store the new configJson unchanged.
        CallAccount line = CallAccount.builder().num("zt" + uid).supplierType(4).wayType(3).configJson("{}").build();
        callAccountMapper.insertSelective(line);
        CallAccountReqDto mod = req(4, 3, "{\"password\":\"p" + uid + "\"}");
        mod.setNum(line.getNum());
        service.mod(mod);
        assertEquals(mod.getConfigJson(), callAccountMapper.selectByPrimaryKey(line.getId()).getConfigJson());
    }
}
