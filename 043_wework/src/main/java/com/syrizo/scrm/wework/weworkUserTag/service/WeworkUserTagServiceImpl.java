/*
 * Imports a customer spreadsheet and applies risk tags to the matching external contacts of a
 * corporation, both through the remote tag API and in the local contact-tag table. importExcel
 * opens the file, and parseExcel maps fixed columns of its single sheet into ImportExcelDto rows.
 * handleContactRelation then resolves each row to one contact ID by remark, member ID and add
 * date, marks the tag remotely, resyncs that contact and batch-inserts local tag records.
 * removeData undoes the G服务关系 tag: it removes the tag remotely for every stored pair, then runs
 * one local delete. handleRelation is the remote step both use, and failures from it and from
 * contact lookup gather in the errorInfos map, which lasts as long as the service instance.
 */
package com.syrizo.scrm.wework.weworkUserTag.service;

import cn.mirevo.wework.sdk.api.external.ExternalTagApi;
import cn.mirevo.wework.sdk.entity.external.croptag.MarkTagParams;

import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.service.ExternalContactModService;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkPair;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.token.service.CustomizedTokenService;
import com.syrizo.scrm.wework.corp.service.WeworkCorpService;
import com.syrizo.scrm.wework.weworkUserTag.dto.ImportExcelDto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WeworkUserTagServiceImpl implements WeworkUserTagService {
    private static final Logger log = LoggerFactory.getLogger(WeworkUserTagServiceImpl.class);
    @Autowired
    private IdGen idGen;
    @Autowired
    private CustomizedTokenService customizedTokenService;
    @Autowired
    private ExternalTagApi externalTagApi;
    @Autowired
    private ExternalContactModService externalContactModService;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Resource
    private WeworkContactTagMapper weworkContactTagMapper;
    @Autowired
    private WeworkContactRelationMapper relationMapper;
    @Autowired
    private WeworkTagMapper tagMapper;
    @Autowired
    private WeworkCorpService weworkCorpService;
    /** 表头行数 */
    private static final int HEADER_ROWS = 0;
    // 10000条数据
    private static final int MAX_ROWS = 10000;

    /**
     * Any failure while opening or parsing, including a BusinessException for a bad sheet count or
     * too many rows, is printed and turns into a null return. Callers must handle null. The file
     * stream and workbook are closed here.
     */
    @Override
    public List<ImportExcelDto> importExcel(String filePath) {
        // The file stream is declared before the workbook, so try-with-resources closes the
        // workbook first and then the file.
        try (FileInputStream fileInputStream = new FileInputStream(filePath);
             Workbook workbook = WeworkUserTagServiceImpl.create(fileInputStream)) {
            return parseExcel(workbook);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将导入的Excel解析为DTO对象
     *
     * @param workbook 工作簿
     * @return 数据列表
     */
    private List<ImportExcelDto> parseExcel(Workbook workbook) {
        // 1、每次导入只支持一个sheet页的数据
        int numberOfSheets = workbook.getNumberOfSheets();
        // A workbook with two or more sheets is rejected even when the extra sheets are empty,
        // since only the count is checked.
        if (numberOfSheets != 1) {
            log.warn("excel文件sheet页数为:{}", numberOfSheets);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "excel文件中sheet页数不为1");
        }
        // 2、校验总行数
        Sheet sheet = workbook.getSheetAt(0);
        // getPhysicalNumberOfRows counts only rows present in the file and, with HEADER_ROWS at 0,
        // includes the header row. A header plus 10000 data rows gives 10001 and is rejected,
        // while a header plus 9999 passes.
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        if (physicalNumberOfRows - HEADER_ROWS > MAX_ROWS) {
            log.warn("excel文件中数据总行数为:{}", physicalNumberOfRows - HEADER_ROWS);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "excel文件中数据超过" + MAX_ROWS + "条");
        }
        int totalCount = physicalNumberOfRows - HEADER_ROWS;
        log.info("parseExcel totalCount: {}", totalCount);
        // 4、循环解析数据（从第HEADER_ROWS+1行开始解析），遇到空行结束
        List<ImportExcelDto> importExcelDtos = Lists.newArrayList();
        // The counter i is never advanced, so the loop ends only through the null-row break. It
        // stops at the first missing row, and data below a blank gap in the sheet is not read.
        for (int i = 0, dataStartRow = -1; i < totalCount; ) {
            // dataStartRow starts at -1 and is incremented before each read, so the first row
            // fetched is index 0, and the index also advances past a skipped header row.
            dataStartRow++;
            Row row = sheet.getRow(dataStartRow);
            if (row == null) {
                break;
            }
            ImportExcelDto importExcelDto = new ImportExcelDto();
            // 客户姓名
            Cell cell = row.getCell(0);
            if (cell != null) {
                // Converting to STRING lets getStringCellValue read numeric cells as text instead
                // of failing on a type mismatch. It changes the cell in the in-memory workbook,
                // not the file.
                cell.setCellType(CellType.STRING);
                String contactName = cell.getStringCellValue();
                // Any row whose first cell contains the header caption is skipped without being
                // added, so a data row whose name contains that text is dropped too.
                if (contactName.contains("客户姓名")) {
                    continue;
                } else {
                    importExcelDto.setContactName(contactName);
                }
            } else {
                // A missing cell leaves its field unset, but the row is still parsed and added;
                // the same holds for every column below.
                log.info("aaa contactName cell is null");
            }

            // 客户备注
            cell = row.getCell(1);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                String contactRemark = cell.getStringCellValue();
                importExcelDto.setContactRemark(contactRemark);
            } else {
                log.info("aaa contactRemark cell is null");
            }

            // contactType
            cell = row.getCell(5);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                String contactType = cell.getStringCellValue();
                // The order of these checks matters. Any text containing the first phrase becomes
                // type 1, and text matching neither phrase leaves the type unset.
                if (contactType.contains("企业微信用户")) {
                    importExcelDto.setContactType(1);
                } else if (contactType.contains("微信用户")) {
                    importExcelDto.setContactType(0);
                }
            } else {
                log.info("aaa contactType cell is null");
            }

            // 所属销售
            cell = row.getCell(6);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                String weworkUserName = cell.getStringCellValue();
                importExcelDto.setWeworkUserName(weworkUserName);
            } else {
                log.info("aaa weworkUserName cell is null");
            }

            // 建立联系时间
            cell = row.getCell(7);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                String addTime = cell.getStringCellValue();
                importExcelDto.setAddTime(addTime);
            } else {
                log.info("aaa addTime cell is null");
            }

            // 联系电话
            cell = row.getCell(9);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                String phone = cell.getStringCellValue();
                // Blank values, including whitespace-only text, are stored unchanged.
                if (StringUtils.isBlank(phone)) {
                    importExcelDto.setPhone(phone);
                } else {
                    // 去掉号码首尾的包裹字符
                    phone = phone.substring(1, phone.length() - 1);
                    importExcelDto.setPhone(phone);
                }
            } else {
                log.info("aaa phone cell is null");
            }

            // 所属销售，括号内为企业微信成员ID
            cell = row.getCell(16);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                String weworkUserIdFull = cell.getStringCellValue();
                if (StringUtils.isNotBlank(weworkUserIdFull)) {
                    // This takes the text between the first "(" and the first ")".
                    // "Alice(zhangsan)" gives "zhangsan". A non-blank value without both brackets
                    // in that order leaves the member ID unset.
                    int idStart = weworkUserIdFull.indexOf("(");
                    int idEnd = weworkUserIdFull.indexOf(")");
                    if (idStart >= 0 && idEnd > idStart) {
                        String weworkUserId = weworkUserIdFull.substring(idStart + 1, idEnd);
                        importExcelDto.setWeworkUserId(weworkUserId);
                    }
                }
            } else {
                log.info("aaa weworkUserIdFull cell is null");
            }

            // 客户风险类型
            cell = row.getCell(17);
            if (cell != null) {
                cell.setCellType(CellType.STRING);
                String riskTag = cell.getStringCellValue();
                // Each contains check overwrites the previous result, so a value holding several
                // keywords ends as the last one matched. Text such as "C4积极型" becomes the old 积极型
                // label, while text matching none, such as "C2谨慎型", passes through unchanged and
                // is looked up by its own name.
                if (riskTag.contains("保守型")) {
                    riskTag = "保守型（旧）";
                }
                if (riskTag.contains("稳健型")) {
                    riskTag = "稳健型（旧）";
                }
                if (riskTag.contains("积极型")) {
                    // This label must stay character-for-character identical to the entry added to
                    // queryTagName in handleContactRelation, because tag IDs are looked up in
                    // tagNameMap by exact name.
                    riskTag = "积极型（旧)";
                }
                importExcelDto.setRiskTag(riskTag);
            } else {
                log.info("aaa riskTag cell is null");
            }

            // Every row that reaches here is added, even one whose cells were all missing, which
            // leaves a DTO with all fields unset.
            importExcelDtos.add(importExcelDto);
        }
        return importExcelDtos;
    }

    /**
     * WorkbookFactory reads the first bytes of the stream to tell the older binary format from the
     * XML one. A stream without mark support, such as the FileInputStream passed in by
     * importExcel, is wrapped so those bytes can be pushed back, and 8 bytes covers the header
     * signature it checks.
     */
    private static Workbook create(InputStream inp) throws IOException, InvalidFormatException {
        if (!inp.markSupported()) {
            inp = new PushbackInputStream(inp, 8);
        }
        return WorkbookFactory.create(inp);
    }

    /**
     * Shared by handleContactRelation and handleRelation and never cleared in this class, so
     * entries from earlier imports on the same service instance are printed again in later calls.
     * Keys are contact remarks, so rows with the same remark keep only the last message.
     */
    Map<String, String> errorInfos = new HashMap<>();

    @Override
    public void handleContactRelation(List<ImportExcelDto> dtos, String corpId) {
        // A null or empty list returns before any token or tag lookup, so nothing is changed.
        if (CollectionUtils.isEmpty(dtos)) {
            System.out.println("handleContactRelation dto is null");
            return;
        }
        Long bizId = 14L;
        System.out.println("handleContactRelation get corpId: " + corpId);

        List<String> weworkUserNames = Lists.newArrayList();
        List<String> contactNames = Lists.newArrayList();

        for (ImportExcelDto excelDto :dtos) {
            if (StringUtils.isNotBlank(excelDto.getWeworkUserName()) && !weworkUserNames.contains(excelDto.getWeworkUserName())) {
                weworkUserNames.add(excelDto.getWeworkUserName());
            }
            if (StringUtils.isNotBlank(excelDto.getContactName()) && !contactNames.contains(excelDto.getContactName())) {
                contactNames.add(excelDto.getContactName());
            }
        }

        List<String> queryTagName = Lists.newArrayList();
        // G服务关系
        queryTagName.add("G服务关系");
        // c1保守型
        queryTagName.add("C1保守型");
        //c2-谨慎型
        queryTagName.add("C2谨慎型");
        //c3-稳健型
        queryTagName.add("C3稳健型");
        //c4-积极型
        queryTagName.add("C4积极型");
        //c5-激进型
        queryTagName.add("C5激进型");
        // 风险旧标签
        queryTagName.add("保守型（旧）");
        queryTagName.add("稳健型（旧）");
        queryTagName.add("积极型（旧)");

        queryTagName.add("默认型");


        // tagNameMap is keyed by tag name and yields a tag ID. riskTag values are looked up in it
        // by exact text, so a row's tag must appear in queryTagName to be queried at all.
        Map<String, String> tagNameMap = tagMapper.queryTagIdsByName(corpId, queryTagName);
        System.out.println("handleContactRelation get tagNameMap:" + tagNameMap);
        List<WeworkContactTag> addTags = Lists.newArrayList();

        System.out.println("handleContactRelation get dtos size:" + dtos.size());

        // The token is checked before the row loop, so a missing authorization returns with no
        // remote calls and no local inserts.
        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            return;
        }
        System.out.println("handleContactRelation get accessToken success");

        for (ImportExcelDto excelDto: dtos) {
            // 根据备注、成员ID和添加时间查询客户ID
            String weworkUserId = excelDto.getWeworkUserId();
            String addTime = excelDto.getAddTime();
            // The add time is parsed with the pattern yyyy-MM-dd and used with the remark and
            // member ID as the lookup key for the contact.
            Date addDate = DateUtil.getDate(addTime, "yyyy-MM-dd");
            List<String> contactIds = weworkContactMapper.queryContactId(corpId, excelDto.getContactRemark(), weworkUserId, addDate);
            // Only an exact single match is used. No contact, or two contacts sharing remark,
            // member and date, records the count under the remark and skips the row.
            if (contactIds.size() != 1) {
                System.out.println("-------------------------------error date contactRemark: " + excelDto.getContactRemark());
                errorInfos.put(excelDto.getContactRemark(), "error data : contactIds size: " + contactIds.size());
                continue;
            }
            String contactId = contactIds.get(0);

            if (StringUtils.isNotBlank(contactId)) {
                MarkTagParams markTagParams = new MarkTagParams();
                markTagParams.setUserId(weworkUserId);
                markTagParams.setExternalUserId(contactId);
                List<String> tagIdS = Lists.newArrayList();
                // A riskTag with no entry gives a null tagId, which skips the remote call but not
                // the local record below.
                String tagId = tagNameMap.get(excelDto.getRiskTag());
                if (StringUtils.isNotBlank(tagId)) {
                    tagIdS.add(tagId);
                    markTagParams.setAddTagIds(tagIdS);
                    handleRelation(accessToken, corpId, markTagParams, excelDto.getRiskTag());
                } else {
                    System.out.println("handleContactRelation get tagId is null , tagName: " + excelDto.getRiskTag());
                }

                // The local record is built whether the remote call ran, succeeded or failed,
                // since handleRelation catches its own errors. With a null tagId it is stored
                // without a tag ID.
                WeworkContactTag weworkContactTag = new WeworkContactTag();
                weworkContactTag.setNum(idGen.getNum());
                weworkContactTag.setBizId(bizId);
                weworkContactTag.setCorpId(corpId);
                weworkContactTag.setWeworkUserId(weworkUserId);
                weworkContactTag.setContactId(contactId);
                weworkContactTag.setTagId(tagId);
                weworkContactTag.setType(1);
                weworkContactTag.setCreateBy(-1L);
                weworkContactTag.setCreateTime(new Date());
                weworkContactTag.setUpdateBy(-1L);
                weworkContactTag.setUpdateTime(new Date());
                addTags.add(weworkContactTag);
            } else {
                log.info("handleContactRelation contactName : {}, weworkUserId: {},  get contactId IS NULL", excelDto.getContactName(), weworkUserId);
            }

        }
        if (CollectionUtils.isNotEmpty(addTags)) {
            System.out.println("remarkTag batchInsert: addTags size:" + addTags.size());
            // Lists.partition yields consecutive views of at most 50 records, so 120 records are
            // inserted in three batches of 50, 50 and 20.
            List<List<WeworkContactTag>> partition = Lists.partition(addTags, 50);
            for (List<WeworkContactTag> contactTags : partition) {
                weworkContactTagMapper.batchInsert(contactTags);
            }
        }

        System.out.println("error infos : " + errorInfos);
        if (Objects.nonNull(errorInfos)) {
            for (Map.Entry<String, String> entry : errorInfos.entrySet()) {
            System.out.println("key : " + entry.getKey() + " value: " + entry.getValue());
            }
        }
    }

    @Override
    public void removeData(String corpId) {

        List<String> queryTagName = Lists.newArrayList();
        // G服务关系
        queryTagName.add("G服务关系");
        // Only the G服务关系 tag is looked up, and its ID drives the remote removal, the local query
        // and the final delete.
        Map<String, String> tagNameMap = tagMapper.queryTagIdsByName(corpId, queryTagName);
        System.out.println("removeData get tagNameMap:" + tagNameMap);

        List<String> tagIdS = Lists.newArrayList();
        String tagId = tagNameMap.get("G服务关系");
        tagIdS.add(tagId);
        System.out.println("removeData get tagId:" + tagId);
        // The stored contact-tag rows for this corporation and tag supply the member and contact
        // pairs whose tag is removed. An empty result returns before any token request.
        List<WeworkContactTag> contactTags = weworkContactTagMapper.queryInfoByCorpAndTagId(corpId, tagId);
        if (CollectionUtils.isEmpty(contactTags)) {
            log.info("removeContactTags: contactTags is null");
            return;
        }
        List<ContactWeworkPair>  contactWeworkPairs =contactTags.stream()
                .map(contactTag -> new ContactWeworkPair(contactTag.getWeworkUserId(), contactTag.getContactId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(contactWeworkPairs)) {
            log.info("removeContactTags: contactWeworkPairs is null");
            return;
        }
        System.out.println("removeContactTags: 根据标签Id查询到的客户和联系人： size: " + contactWeworkPairs.size());



        // A missing token returns after the local query but before any remote call or delete,
        // leaving both sides as they were.
        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if (StringUtils.isBlank(accessToken)) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            return;
        }
        System.out.println("handleContactRelation get accessToken success");
        // Each pair gets its own request; a failure is recorded by handleRelation, and the loop
        // continues with the next pair.
        for (ContactWeworkPair pair : contactWeworkPairs) {
            MarkTagParams markTagParams = new MarkTagParams();
            markTagParams.setUserId(pair.getWeworkUserId());
            markTagParams.setExternalUserId(pair.getContactId());
            markTagParams.setRemoveTagIds(tagIdS);
            handleRelation(accessToken, corpId, markTagParams, "");
        }
        // The local rows are deleted after the loop even if some remote removals failed, so local
        // and remote tag state can then differ for those contacts.
        weworkContactTagMapper.delContactInfo(corpId, tagId);
        System.out.println("removeData sql tagId:"+ tagId + " corpId: " + corpId);
    }

    /**
     * Sends one tag change, adding or removing as set in markTagParams, then calls
     * syncSignalExternalContact for the same member and contact; tagName is used only in the log
     * line.
     */
    private void handleRelation(String accessToken, String corpId, MarkTagParams markTagParams, String tagName) {
        // 打标签
        try {
            externalTagApi.markTag(accessToken, markTagParams);
            // The sync runs only when markTag returns without throwing.
            externalContactModService.syncSignalExternalContact(corpId, markTagParams.getUserId(), markTagParams.getExternalUserId());
        } catch (Exception e) {
            // Every failure, from either call, is stored under one fixed key, so only the external
            // user ID of the most recent failure is kept.
            errorInfos.put("error data 不存在外部联系人的关系", markTagParams.getExternalUserId());
            System.out.println(e.getMessage());
        }

        System.out.println("handle relation weworkUserId: " + markTagParams.getUserId() + " contactId: " + markTagParams.getExternalUserId() + " tagIdName: " + tagName);
    }
}
