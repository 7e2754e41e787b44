/*
 * Tests `WalletService` against a partner-API stub at the configured URL. Each test creates a
 * merchant with a random `bizId`, logs its user in through Redis, and stores its `PartnerInfo`
 * row. The first test moves a recharge order from unpaid to paid, adds a charge through stub
 * endpoints, and then checks the balance, revenue, bill and confirmation lists, monthly
 * consumption, and the three Excel exports. `rows()` parses the exports back into maps. The second
 * test covers where offline pay takes its bank account from and the errors raised without a
 * partner or a logged-in user.
 */
package com.syrizo.scrm.wallet.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.TestLogin;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.dal.sms.mapper.PartnerInfoMapper;
import com.syrizo.scrm.wallet.dto.WalletRespDto;
import com.syrizo.scrm.wallet.service.WalletService;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.client.RestTemplate;

/** The merchant's wallet at the partner API: recharge orders, balance, bills and their confirmation, and the exports. */
@SpringBootTest(classes = Main.class)
class WalletServiceImplTest {
    @Autowired WalletService walletService;
    @Autowired PartnerInfoMapper partnerInfoMapper;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Value("${spring.redis.key.prefix}") String prefix;
    @Value("${qyapi.api.url}") String stubUrl;

    @AfterEach
    void logout() {
        LoginUtils.clear();
    }

    private PartnerInfo merchant(String bankAccount) {
        // Drawn from [1,000,000,000, Long.MAX_VALUE), so each merchant gets its own `bizId`, corp
        // id ("wwwal"+bizId) and partner id ("wp"+bizId).
        long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE);
        CurrentUserInfo u = new CurrentUserInfo();
        u.setId(ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE / 2));
        u.setBizId(bizId);
        u.setCorpId("wwwal" + bizId);
        // Logs the user in before the partner row is written. A second call replaces the current
        // login with a new merchant.
        TestLogin.login(redisTemplate, prefix, u);
        PartnerInfo p = PartnerInfo.builder().bizId(bizId).corpId(u.getCorpId()).partnerId("wp" + bizId).partnerKey("k")
                .bankType("1").bankName("bank").bankAccount(bankAccount).build();
        partnerInfoMapper.insertSelective(p);
        return p;
    }

    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Reads the arguments as key/value pairs. A repeated key keeps the last value, and an odd
        // count fails on `kv[i + 1]`.
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static JSONObject data(Object answer) {
        // Casts the service's answer to a fastjson object and returns its "data" member.
        return ((JSONObject) answer).getJSONObject("data");
    }

    /** The sheet's rows as header title to cell text. */
    private static List<Map<String, String>> rows(MockHttpServletResponse response) throws Exception {
        // Reads the first sheet of the .xls workbook written into the mock response.
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
        List<Map<String, String>> rows = new ArrayList<>();
        Row head = sheet.getRow(0);
        // Row 0 holds the header titles, and rows 1 through `lastRowNum` become maps. Each cell is
        // read as text, so every cell must be a string cell.
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Map<String, String> row = new HashMap<>();
            for (int c = 0; c < head.getLastCellNum(); c++) {
                // Keys are the header titles; for example, the revenue export maps "金额" to "500".
                row.put(head.getCell(c).getStringCellValue(), sheet.getRow(r).getCell(c).getStringCellValue());
            }
            rows.add(row);
        }
        return rows;
    }

    @Test
    void rechargeStaysUnpaidUntilPaidAndBillsAreConfirmedAndExported() throws Exception {
        PartnerInfo p = merchant(null);
        RestTemplate rest = new RestTemplate();
        JSONObject order = data(walletService.wxPayQrcode(params("amount", "500")));
        String orderNo = order.getString("order_no");
        // Before payment, the order status is 0 and the balance is 0.
        assertEquals(0, data(walletService.getPayStatus(params("order_no", orderNo))).getIntValue("status"));
        assertEquals(0L, data(walletService.accountInfo(params())).getLongValue("balance"));
        rest.getForObject(stubUrl + "/stub/bjy/wallet/paid?order_no={o}", String.class, orderNo);
        // The paid order adds 500 and the 200 charge takes it back out, so the balance checked
        // below is 500 − 200 = 300.
        rest.getForObject(stubUrl + "/stub/bjy/wallet/charge?partner_id={p}&amount=200&remark=call", String.class, p.getPartnerId());
        assertEquals(1, data(walletService.getPayStatus(params("order_no", orderNo))).getIntValue("status"));
        assertEquals(300L, data(walletService.accountInfo(params())).getLongValue("balance"));

        // Revenue lists both movements, while the bill list holds only the charge.
        assertEquals(2, data(walletService.getRevenueList(params())).getJSONArray("list").size());
        JSONArray bills = data(walletService.getBillList(params())).getJSONArray("list");
        assertEquals(1, bills.size());
        assertEquals(1, data(walletService.getConfirmationList(params())).getJSONArray("list").size());
        // Confirming the one unconfirmed bill by its id empties the confirmation list.
        walletService.confirm(params("id", bills.getJSONObject(0).getString("id")));
        assertEquals(0, data(walletService.getConfirmationList(params())).getJSONArray("list").size());
        assertEquals("200", data(walletService.consumeStatisticsByMonth(params())).getJSONArray("list").getJSONObject(0).getString("amount"));

        MockHttpServletResponse revenue = new MockHttpServletResponse();
        walletService.exportRevenueList(params(), revenue);
        List<Map<String, String>> rows = rows(revenue);
        assertEquals(2, rows.size());
        // Export rows keep the order of events: the recharge first, then the charge with remark
        // "call".
        assertEquals("500", rows.get(0).get("金额"));
        assertEquals("call", rows.get(1).get("备注"));
        MockHttpServletResponse bill = new MockHttpServletResponse();
        walletService.exportBillList(params(), bill);
        assertEquals(1, rows(bill).size());
        // Each `rows(bill)` call parses the response bytes again.
        assertEquals("charge", rows(bill).get(0).get("类型"));
        MockHttpServletResponse month = new MockHttpServletResponse();
        walletService.exprotConsumeStatisticsByMonth(params(), month);
        assertEquals("200", rows(month).get(0).get("消费金额"));
    }

    @Test
    void offlinePayShowsTheStoredAccountElseTheApisAndNeedsAPartnerAndAUser() {
        PartnerInfo p = merchant("6222000011112222");
        // A stored bank account is returned as is, in a `WalletRespDto`.
        WalletRespDto own = (WalletRespDto) walletService.payOffline(params());
        assertEquals("6222000011112222", own.getBankAccount());
        partnerInfoMapper.deleteByPrimaryKey(p.getId());
        // Asserts that the call throws a `RuntimeException` (or a subclass) whose message equals
        // `msg`.
        BiConsumer<String, Runnable> fails = (msg, call) -> assertEquals(msg, assertThrows(RuntimeException.class, call::run).getMessage());
        // With the partner row deleted, the virtual-account lookup fails with this message.
        fails.accept("商户未绑定百家云账号", () -> walletService.getBankVirtualAccount(params()));
        // A new merchant with no stored account; offline pay must then return the same account the
        // API lookup gives.
        merchant(null);
        String account = data(walletService.getBankVirtualAccount(params())).getString("bank_account");
        assertEquals(account, data(walletService.payOffline(params())).getString("bank_account"));
        // With no current user, `accountInfo` fails before any partner lookup, with this message.
        LoginUtils.clear();
        fails.accept("当前用户信息不能为空", () -> walletService.accountInfo(params()));
    }
}
