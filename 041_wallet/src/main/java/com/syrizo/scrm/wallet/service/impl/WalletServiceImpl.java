/*
 * Serves wallet requests for the logged-in user by forwarding each request map to a remote
 * endpoint through BjyPartnerService, with endpoint URLs taken from app.wallet.*.url properties.
 * Every public method first requires a current user from LoginUtils, then validates the partner by
 * bizId, then posts with a header built from bizId and corpId. payOffline can answer from the
 * stored PartnerInfo bank fields instead of calling out. The three export methods ask the remote
 * side for JSON, take the header, list and title from its data object, and hand them to export,
 * which writes an .xls workbook into the servlet response.
 */
package com.syrizo.scrm.wallet.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.wallet.dto.WalletRespDto;
import com.syrizo.scrm.wallet.service.WalletService;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 钱包相关接口
 */
@Service
public class WalletServiceImpl implements WalletService {
    private static final Logger log = LoggerFactory.getLogger(WalletServiceImpl.class);

    /**
     * One shared client for both the partner check and every remote post.
     */
    @Autowired
    private BjyPartnerService bjyPartnerService;

    /**
     * One endpoint URL per public method, injected from configuration with no default value, so
     * each key must be defined.
     */
    @Value("${app.wallet.accountInfo.url}")
    private String accountInfo;
    @Value("${app.wallet.wxPayQrcode.url}")
    private String wxPayQrCode;
    @Value("${app.wallet.getPayStatus.url}")
    private String getPayStatus;
    @Value("${app.wallet.payOffline.url}")
    private String payOffLine;
    @Value("${app.wallet.consumeStatisticsByMonth.url}")
    private String consumeStatisticsByMonth;
    @Value("${app.wallet.getBankVirtualAccount.url}")
    private String getBankVirtualAccount;
    /**
     * The property key is spelled exprotConsumeStatisticsByMonth while the field is not;
     * configuration has to match the key.
     */
    @Value("${app.wallet.exprotConsumeStatisticsByMonth.url}")
    private String exportConsumeStatisticsByMonth;
    @Value("${app.wallet.getRevenueList.url}")
    private String getRevenueList;
    @Value("${app.wallet.exportRevenueList.url}")
    private String exportRevenueList;
    @Value("${app.wallet.getBillList.url}")
    private String getBillList;
    @Value("${app.wallet.exportBillList.url}")
    private String exportBillList;
    @Value("${app.wallet.getConfirmationList.url}")
    private String getConfirmationList;
    @Value("${app.wallet.confirm.url}")
    private String confirm;

    @Override
    public Object accountInfo(Map<String, String> map) {
        log.info("accountInfo map:{}", map);
        // A missing user makes checkArgument throw IllegalArgumentException with this message
        // before any remote call.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        // The PartnerInfo returned by validation is not used here; only payOffline reads it.
        checkAndCreate(currentUser);
        // Posts the caller's map unchanged to the configured URL and returns whatever bjyPost
        // returns.
        return bjyPartnerService.bjyPost(accountInfo, map, bjyPartnerService.getBjyHeader(currentUser.getBizId(), currentUser.getCorpId()));
    }

    @Override
    public Object wxPayQrcode(Map<String, String> map) {
        log.info("wxPayQrcode map:{}", map);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        checkAndCreate(currentUser);
        // Same user check, partner check and post as accountInfo, with the QR-code URL.
        return bjyPartnerService.bjyPost(wxPayQrCode, map, bjyPartnerService.getBjyHeader(currentUser.getBizId(), currentUser.getCorpId()));
    }

    @Override
    public Object getPayStatus(Map<String, String> map) {
        log.info("getPayStatus map:{}", map);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        checkAndCreate(currentUser);
        // Same flow as accountInfo, with the pay-status URL.
        return bjyPartnerService.bjyPost(getPayStatus, map, bjyPartnerService.getBjyHeader(currentUser.getBizId(), currentUser.getCorpId()));
    }

    @Override
    public Object payOffline(Map<String, String> map) {
        log.info("payOffline map:{}", map);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        // Unlike the other methods, this one keeps the partner returned by validation.
        PartnerInfo partnerInfo = checkAndCreate(currentUser);
        // Answers locally when a partner exists and its bankAccount is neither null nor "". For
        // example, a partner with a bank account returns its type, name and account with no remote
        // call. A whitespace-only account also counts as present.
        if(!ObjectUtils.isEmpty(partnerInfo) && !StringUtils.isEmpty(partnerInfo.getBankAccount())){
            return WalletRespDto.from(partnerInfo);
        }
        // Reached with no partner or no bank account, so the remote payOffline endpoint supplies
        // the transfer details.
        return bjyPartnerService.bjyPost(payOffLine, map, bjyPartnerService.getBjyHeader(currentUser.getBizId(), currentUser.getCorpId()));
    }

    @Override
    public Object consumeStatisticsByMonth(Map<String, String> map) {
        log.info("consumeStatisticsByMonth map:{}", map);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        checkAndCreate(currentUser);
        // Same flow as accountInfo, with the monthly-statistics URL.
        return bjyPartnerService.bjyPost(consumeStatisticsByMonth, map, bjyPartnerService.getBjyHeader(currentUser.getBizId(), currentUser.getCorpId()));
    }
    @Override
    public Object getBankVirtualAccount(Map<String, String> map) {
        log.info("getBankVirtualAccount map:{}", map);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        checkAndCreate(currentUser);
        // Same flow as accountInfo, with the virtual-account URL.
        return bjyPartnerService.bjyPost(getBankVirtualAccount, map, bjyPartnerService.getBjyHeader(currentUser.getBizId(), currentUser.getCorpId()));
    }

    @Override
    public void exprotConsumeStatisticsByMonth(Map<String, String> map,HttpServletResponse response) {
        log.info("exprotConsumeStatisticsByMonth map:{}", map);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        checkAndCreate(currentUser);
        // Adds render=json to the caller's own map, so the map must accept put. This asks the
        // remote side for the rows as JSON.
        map.put("render", "json");
        // The response must hold a data object containing a list array, header and title, or the
        // following lines fail on null.
        JSONObject jsonObject = bjyPartnerService.bjyPost(exportConsumeStatisticsByMonth, map, bjyPartnerService.getBjyHeader(currentUser.getBizId(), currentUser.getCorpId()));
        JSONObject data = jsonObject.getJSONObject("data");
        JSONArray list = data.getJSONArray("list");
        //将JSONArray转换为List<Map<String, String>>
        List<Map<String, String>> dataList = JSONArray.parseObject(list.toJSONString(), List.class);
        // header maps each row field key to its column title.
        JSONObject header = data.getJSONObject("header");
        // The title becomes the download file name; the sheet name is fixed for each export.
        export(header, dataList, data.getString("title"), "消费记录", response);
    }

    @Override
    public Object getRevenueList(Map<String, String> map) {
        log.info("getRevenueList map:{}", map);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        checkAndCreate(currentUser);
        return bjyPartnerService.bjyPost(getRevenueList, map, bjyPartnerService.getBjyHeader(currentUser.getBizId(), currentUser.getCorpId()));
    }

    @Override
    public void exportRevenueList(Map<String, String> map, HttpServletResponse response) {
        log.info("exportRevenueList map:{}", map);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        checkAndCreate(currentUser);
        // Same export steps as the monthly statistics, with the revenue URL.
        map.put("render", "json");
        JSONObject jsonObject = bjyPartnerService.bjyPost(exportRevenueList, map, bjyPartnerService.getBjyHeader(currentUser.getBizId(), currentUser.getCorpId()));
        JSONObject data = jsonObject.getJSONObject("data");
        JSONArray list = data.getJSONArray("list");
        //将JSONArray转换为List<Map<String, String>>
        List<Map<String, String>> dataList = JSONArray.parseObject(list.toJSONString(), List.class);
        JSONObject header = data.getJSONObject("header");
        // Uses its own fixed sheet name.
        export(header, dataList, data.getString("title"), "收支明细", response);
    }

    @Override
    public Object getBillList(Map<String, String> map) {
        log.info("getBillList map:{}", map);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        checkAndCreate(currentUser);
        return bjyPartnerService.bjyPost(getBillList, map, bjyPartnerService.getBjyHeader(currentUser.getBizId(), currentUser.getCorpId()));
    }
    @Override
    public void exportBillList(Map<String, String> map, HttpServletResponse response) {
        log.info("exportBillList map:{}", map);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        checkAndCreate(currentUser);
        map.put("render", "json");
        // Same export steps as the monthly statistics, with the bill-list URL.
        JSONObject jsonObject = bjyPartnerService.bjyPost(exportBillList, map, bjyPartnerService.getBjyHeader(currentUser.getBizId(), currentUser.getCorpId()));
        JSONObject data = jsonObject.getJSONObject("data");
        JSONArray list = data.getJSONArray("list");
        //将JSONArray转换为List<Map<String, String>>
        List<Map<String, String>> dataList = JSONArray.parseObject(list.toJSONString(), List.class);
        JSONObject header = data.getJSONObject("header");
        export(header, dataList, data.getString("title"), "账单费用", response);
    }

    @Override
    public Object getConfirmationList(Map<String, String> map) {
        log.info("getConfirmationList map:{}", map);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        checkAndCreate(currentUser);
        // Same flow as accountInfo, with the confirmation-list URL.
        return bjyPartnerService.bjyPost(getConfirmationList, map, bjyPartnerService.getBjyHeader(currentUser.getBizId(), currentUser.getCorpId()));
    }

    @Override
    public Object confirm(Map<String, String> map) {
        log.info("confirm map:{}", map);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUser), "当前用户信息不能为空");
        checkAndCreate(currentUser);
        // Same flow as accountInfo, with the confirm URL; the map is posted as given.
        return bjyPartnerService.bjyPost(confirm, map, bjyPartnerService.getBjyHeader(currentUser.getBizId(), currentUser.getCorpId()));
    }

    /**
     * 导出excel
     *
     * @param heads
     * @param data
     * @param title
     * @param sheetName
     * @param response
     */
    private void export(JSONObject heads, List<Map<String, String>> data, String title, String sheetName, HttpServletResponse response) {
        // With no header columns the method returns before touching the response, so no file at
        // all is sent.
        if (CollectionUtils.isEmpty(heads)) {
            return;
        }
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet(sheetName);
        // Row 0 holds the column titles, and data rows start at index 1.
        HSSFRow row = sheet.createRow(0);
        row.setZeroHeight(false);
        // The height is in twips (1/20 point), so 360 gives an 18-point header row.
        row.setHeight((short) 360);

        // One shared style for all header cells: solid 25% grey fill with a bold 12-point font.
        HSSFCellStyle headerCellStyle = workbook.createCellStyle();
        headerCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short) 12);
        headerCellStyle.setFont(headerFont);

        //首行数据;导出的字段
        int size = heads.size();
        // A single pass over heads fills titles from values and field keys from keys in the same
        // iteration order, so title i always labels the column filled from field i.
        int headIndex = 0;
        String[] headers = new String[size];
        List<String> fields = new ArrayList<>(size);
        for (Map.Entry<String, Object> head : heads.entrySet()) {
            headers[headIndex] = String.valueOf(head.getValue());
            fields.add(String.valueOf(head.getKey()));
            headIndex++;
        }
        for (int i = 0; i < headers.length; i++) {
            // Width is in 1/256 of a character, so 256 * 25 makes every column 25 characters wide.
            sheet.setColumnWidth(i, 256 * 25);
            HSSFCell cell = row.createCell(i);
            cell.setCellStyle(headerCellStyle);
            HSSFRichTextString text = new HSSFRichTextString(headers[i]);
            cell.setCellValue(text);
        }

        int rowNum = 1;
        // Null or empty data leaves a sheet holding only the header row.
        if (!CollectionUtils.isEmpty(data)) {
            HSSFRow ssRow;
            for (Map<String, String> map : data) {
                // HSSF (.xls) sheets hold at most 65536 rows, so a list longer than 65535 data
                // rows fails here.
                ssRow = sheet.createRow(rowNum);
                createAndSetCell(ssRow, map, fields);
                rowNum += 1;
            }
        }
        try {
            //写出对应的内容
            response.setCharacterEncoding("UTF-8");
            // The title is URL-encoded, so "a b" becomes the file name "a+b".
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(title, "UTF-8"));
            response.setHeader("content-Type", "application/vnd.ms-excel");
            // Commits the status and headers before the workbook bytes are streamed.
            response.flushBuffer();
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            log.error("保存excel失败", e);
        }
    }


    /**
     * Writes one cell per field, in header order, as text. A field missing from the row yields the
     * literal text "null" through String.valueOf.
     */
    private void createAndSetCell(HSSFRow ssRow, Map<String, String> map, List<String> fields) {
        for (int i = 0; i < fields.size(); i++) {
            ssRow.createCell(i).setCellValue(String.valueOf(map.get(fields.get(i))));
        }
    }


    /**
     * Delegates to validPartner with the user's bizId only; corpId plays no part in this check.
     */
    private PartnerInfo checkAndCreate(CurrentUserInfo currentUser) {
        return bjyPartnerService.validPartner(currentUser.getBizId());
    }

}
