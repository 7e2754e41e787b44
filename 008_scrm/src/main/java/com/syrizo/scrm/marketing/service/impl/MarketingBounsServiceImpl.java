/*
 * Manages redemption-code batches: importing codes from a single-sheet spreadsheet, storing a
 * batch as one parent record plus one child row per code, listing batches and their codes,
 * exporting a batch's codes as an .xls download, and handing out the next available code. Import
 * only parses the file, uploads a copy and returns the unique codes. A separate addBouns call
 * persists a name and a code list as a batch. Batches are addressed from outside by their
 * generated num, looked up together with the caller's corpId, while child rows link to the
 * parent's database id. Listing and export share one private helper that joins child rows with
 * marketing plan names and contact details.
 */
package com.syrizo.scrm.marketing.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.marketing.entity.MarketingBounsCode;
import com.syrizo.scrm.dal.marketing.entity.MarketingBounsCodeSub;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingBounsCodeMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingBounsCodeSubMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.marketing.dto.BounsAddReqDto;
import com.syrizo.scrm.marketing.dto.BounsAwardReqDto;
import com.syrizo.scrm.marketing.dto.BounsExportReqDto;
import com.syrizo.scrm.marketing.dto.BounsListRespDto;
import com.syrizo.scrm.marketing.dto.BounsReqDto;
import com.syrizo.scrm.marketing.dto.BounsSubListRespDto;
import com.syrizo.scrm.marketing.dto.BounsSubReqDto;
import com.syrizo.scrm.marketing.dto.ImportBoundResDto;
import com.syrizo.scrm.marketing.service.MarketingBounsService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method except getBounsCode reads the caller from LoginUtils.getCurrentUser() and
 * scopes its queries or upload by that user's corpId; getBounsCode receives corpId as a parameter
 * instead.
 */
@Service
public class MarketingBounsServiceImpl implements MarketingBounsService {
    private static final Logger log = LoggerFactory.getLogger(MarketingBounsServiceImpl.class);
    @Autowired
    private IdGen idGen;
    @Autowired
    private AliyunOss aliyunOss;
    @Autowired
    private MarketingBounsCodeMapper bounsCodeMapper;
    @Autowired
    private MarketingBounsCodeSubMapper bounsCodeSubMapper;
    @Autowired
    private MarketingPlanMapper marketingPlanMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private UserRoleCommonService userRoleCommonService;
    @Autowired
    private UserMapper userMapper;

    /**
     * Zero means no header row is skipped: row 0 is both the row whose cell count is checked and
     * the first row read as data.
     */
    private static final int HEADER_ROWS = 0;
    /**
     * Upper bound on physical rows accepted by parseExcel; the error message there spells out 5000
     * literally, so the two must change together.
     */
    private static final int MAX_ROWS = 5000;
    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final String IMPORT_FILE_DIR = "./importDir/marketingBouns";
    /**
     * 导出文件的标题
     */
    private static final String[] HEADERS = new String[]{"码名称", "是否发放", "客户昵称", "发放时间", "发放活动"};

    /**
     * Parses the uploaded workbook, writes it back to a timestamped local file, uploads that file
     * to OSS under the current corp and returns the parsed codes with the file URL. Every failure
     * leaves as a BusinessException: business errors keep their message but become PARAM_ERROR,
     * and anything else becomes the generic format error. That includes I/O or POI errors and the
     * exception raised when the first row is missing.
     */
    @Override
    public ImportBoundResDto importBounsExcel(InputStream inp) {
        try {
            Workbook workbook = create(inp);
            ImportBoundResDto importResultDto = parseExcel(workbook);
            File dir = new File(IMPORT_FILE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // A millisecond-resolution timestamp gives each import its own file name unless two
            // imports land in the same millisecond.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
            String fileName = IMPORT_FILE_DIR + File.separator + simpleDateFormat.format(new Date()) + "_兑换码.xlsx";
            File file = new File(fileName);
            OutputStream outputStream = new FileOutputStream(file);
            workbook.write(outputStream);
            outputStream.close();
            //文件上传至oss
            String fileUrl = aliyunOss.uploadFile(LoginUtils.getCurrentUser().getCorpId(), file, file.getName());
            log.info("importBounsExcel get fileUrl: {}", fileUrl);
            importResultDto.setFileUrl(fileUrl);
            log.info("importBounsExcel: importResultDto :{}", importResultDto);
            //文件删除
            if (file.exists()) {
                file.delete();
            }
            return importResultDto;
        } catch (Exception e) {
            if (e instanceof BusinessException) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导入文件格式不正确");
        }
    }

    /**
     * Validates the sheet's shape, then collects unique code strings from column A. Checks run in
     * this order: exactly one sheet, at most MAX_ROWS physical rows, at most 3 cells in row 0, and
     * at least one accepted code.
     */
    private ImportBoundResDto parseExcel(Workbook workbook) {
        int numberOfSheets = workbook.getNumberOfSheets();
        if (numberOfSheets != 1) {
            log.warn("excel文件sheet页数为:{}", numberOfSheets);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "excel文件中sheet页数不为1");
        }

        Sheet sheet = workbook.getSheetAt(0);
        //总行数
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        log.info("parseExcel physicalNumberOfRows: {}", physicalNumberOfRows);
        if (physicalNumberOfRows - HEADER_ROWS > MAX_ROWS) {
            log.warn("excel文件中数据总行数为:{}", physicalNumberOfRows - HEADER_ROWS);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "单次最多导入5000条");
        }
        //分析第一行的填充内容
        int columnNum = sheet.getRow(HEADER_ROWS).getPhysicalNumberOfCells();
        log.info("parseExcel columnNum: {}", columnNum);
        if (columnNum > 3) {
            log.warn("excel模板不符合规范");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "excel模板不符合规范");
        }

        ImportBoundResDto impResDto = new ImportBoundResDto();
        List<String> bounsList = Lists.newArrayList();
        // inc is the raw row index and i counts the non-null rows seen so far; starting inc at -1
        // makes the first visited index 0.
        int inc = -1;
        //总行数
        int totalCount = physicalNumberOfRows - HEADER_ROWS;
        log.info("parseExcel totalCount: {}", totalCount);
        int invalidateRowCount = 0;
        int i = 0;
        //空行不计入已处理的物理行数
        while (i < totalCount) {
            inc++;
            Row row = sheet.getRow(inc);
            if (Objects.isNull(row)) {
                continue;
            }
            i++;
            // Only column A carries a code; a row with no cell there counts as invalid and is
            // deducted from the reported total.
            Cell cell = row.getCell(NumberUtils.INTEGER_ZERO);
            if (Objects.isNull(cell)) {
                invalidateRowCount++;
                continue;
            }
            // Forcing the string type lets numeric cells be read as text, since getStringCellValue
            // throws on a numeric cell.
            cell.setCellType(CellType.STRING);
            String bouns = cell.getStringCellValue();
            // Blank codes and codes over 100 characters are dropped silently: they still count
            // toward totalCount and are not added to invalidateRowCount.
            if (StringUtils.isBlank(bouns) || bouns.length() > 100) {
                log.info("get bouns: {}", bouns);
                continue;
            }
            // Duplicates are dropped the same way, and the first occurrence wins.
            if (bounsList.contains(bouns)) {
                log.info("bounsList contain bouns: {}", bouns);
                continue;
            }
            bounsList.add(bouns);
        }
        //单次上限制:5000个;下限:1个
        if (CollectionUtils.isEmpty(bounsList)) {
            log.warn("bounsList:{}", bounsList);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "单次最少需导入1条");
        }

        log.info("parseExcel totalCount: {}, invalidateRowCount: {}", totalCount, invalidateRowCount);
        //总行数
        impResDto.setTotalCount(totalCount - invalidateRowCount);
        impResDto.setBounsList(bounsList);
        impResDto.setValidCount(bounsList.size());
        log.info("parseExcel: impResDto :{}", impResDto);
        return impResDto;
    }

    /**
     * Streams without mark support are wrapped in a PushbackInputStream with 8 bytes of push-back
     * before being passed to WorkbookFactory, which detects .xls or .xlsx from the content.
     */
    private static Workbook create(InputStream inp) throws IOException{
        if (!inp.markSupported()){
            inp = new PushbackInputStream(inp, 8);
        }
        return WorkbookFactory.create(inp);
    }

    /**
     * Streams an .xls workbook of one batch's codes to the HTTP response, filtered by contact name
     * but not paged. A blank id fails the Guava precondition with IllegalArgumentException, and an
     * id unknown for the corp raises PARAM_ERROR.
     */
    @Override
    public void exportBounsExcel(BounsExportReqDto reqDto, HttpServletResponse response) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("exportBounsExcel,params:{}, operatorId:{}, corpId:{}", reqDto, currentUser.getId(), currentUser.getCorpId());
        Preconditions.checkArgument(StringUtils.isNotBlank(reqDto.getId()), "任务唯一标识不能为空");
        MarketingBounsCode bounsCode = bounsCodeMapper.getBounsByNum(reqDto.getId(), currentUser.getCorpId());
        if (Objects.isNull(bounsCode)) {
            log.warn("根据id:{}未查询到记录", reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务唯一标识不合法");
        }
        //创建Excel工作薄
        HSSFWorkbook workbook = new HSSFWorkbook();
        //创建表
        HSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(bounsCode.getName()));
        //名称，此处名称不能重复
        String fileName = bounsCode.getName() + "_兑换码使用详情.xls";
        //创建第一行
        HSSFRow row = sheet.createRow(0);
        //默认值
        row.setZeroHeight(false);
        //行高
        row.setHeight((short)(20*18));
        //列标题样式
        HSSFCellStyle headerCellStyle = workbook.createCellStyle();
        headerCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        //设置字体
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short) 12);
        headerCellStyle.setFont(headerFont);
        //塞入标题
        for (int i = 0; i < HEADERS.length; i++) {
            // Column width is in 1/256 of a character, so 6400 gives 25 characters per column.
            sheet.setColumnWidth(i,6400);
            //创建单元格并设置表头
            HSSFCell cell = row.createCell(i);
            cell.setCellStyle(headerCellStyle);
            HSSFRichTextString text = new HSSFRichTextString(HEADERS[i]);
            cell.setCellValue(text);
        }
        // A null offset and page size fetch every matching row for the export.
        List<MarketingBounsCodeSub> bounsCodeSubs = bounsCodeSubMapper.getBounsSubById(bounsCode.getId(), currentUser.getCorpId(),
                reqDto.getContactName(), null, null);
        List<BounsSubListRespDto> dtos = Lists.newArrayList();
        // An empty result still produces a file that holds only the header row.
        if (CollectionUtils.isEmpty(bounsCodeSubs)) {
            log.warn("根据id:{}未查询到兑换码子表记录", bounsCode.getId());
        } else {
            dtos = getBounsSubList(bounsCodeSubs, currentUser.getCorpId());
        }
        //塞入数据
        if ( dtos.size() > 0){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            int rowNum = 1;
            for (BounsSubListRespDto respDto : dtos) {
                HSSFRow ssRow = sheet.createRow(rowNum);
                //兑换码
                ssRow.createCell(0).setCellValue(respDto.getContent());
                //是否发放
                String statusDesc = respDto.getStatus() == 0 ? "未发放" : "已发放";
                ssRow.createCell(1).setCellValue(statusDesc);
                //客户昵称
                ssRow.createCell(2).setCellValue(respDto.getContactName());
                //发放时间
                if (Objects.nonNull(respDto.getSendTime())) {
                    ssRow.createCell(3).setCellValue(simpleDateFormat.format(respDto.getSendTime()));
                }
                //发放活动
                ssRow.createCell(4).setCellValue(respDto.getMarketingName());
                rowNum++;
            }
        }
        //将excel写入响应

        try {
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition",  "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            response.setHeader("content-Type", "application/vnd.ms-excel");
            // Flushing commits the headers before the body is written; an IOException here or
            // during the write is only logged, so the caller gets no error.
            response.flushBuffer();
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            log.error("保存excel失败", e);
        }
    }

    /**
     * Creates a batch from an already-parsed code list: one parent row, then one child row per
     * code, each with its own generated num. Children reference the parent through
     * bounsCode.getId(), which is read after insertSelective, so they depend on that insert having
     * filled in the generated key.
     */
    @Override
    public void addBouns(BounsAddReqDto addReqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("addBouns,params:{}, operatorId:{}, corpId:{}", addReqDto, currentUser.getId(), currentUser.getCorpId());
        addReqDto.validate();
        MarketingBounsCode bounsCode = addMarketingBounsCode(addReqDto.getName(), currentUser);
        bounsCodeMapper.insertSelective(bounsCode);
        List<MarketingBounsCodeSub> codeSubs = Lists.newArrayList();
        for (String content : addReqDto.getBounsList()) {
            MarketingBounsCodeSub codeSub = new MarketingBounsCodeSub();
            codeSub.setNum(idGen.getNum());
            codeSub.setBizId(currentUser.getBizId());
            codeSub.setCorpId(currentUser.getCorpId());
            codeSub.setCreateBy(currentUser.getId());
            codeSub.setCodeId(bounsCode.getId());
            codeSub.setContent(content);
            codeSubs.add(codeSub);
        }
        if (CollectionUtils.isNotEmpty(codeSubs)) {
            bounsCodeSubMapper.insertBounsSubList(codeSubs);
        }
    }

    /**
     * Builds the parent record without persisting it, and leaves the id unset for the insert to
     * assign.
     */
    private MarketingBounsCode addMarketingBounsCode(String bounsName, CurrentUserInfo userInfo) {
        MarketingBounsCode bounsCode = new MarketingBounsCode();
        bounsCode.setNum(idGen.getNum());
        bounsCode.setBizId(userInfo.getBizId());
        bounsCode.setCorpId(userInfo.getCorpId());
        bounsCode.setCreateBy(userInfo.getId());
        bounsCode.setCreateTime(DateUtil.getDate());
        bounsCode.setName(bounsName);
        return bounsCode;
    }

    /**
     * Pages the corp's batches created by the users the caller manages, then fills in creator
     * names with a single user lookup.
     */
    @Override
    public List<BounsListRespDto> getBounsList(BounsReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("getBounsList,params:{}, operatorId:{}, corpId:{}", reqDto, currentUser.getId(), currentUser.getCorpId());
        Set<Long> userIds = userRoleCommonService.getManageUserIds();
        log.info("getBounsList userIds: {}", userIds);
        List<MarketingBounsCode> bounsCodes = bounsCodeMapper.getBounsList(currentUser.getCorpId(), userIds, reqDto.getPageDto().getOffset(), reqDto.getPageDto().getPageSize());
        // On an empty page the method returns before setting count and curPageCount, so the page
        // DTO keeps the values it arrived with.
        if (CollectionUtils.isEmpty(bounsCodes)) {
            log.warn("getBounsList, 未查询到兑换码子表记录");
            return Collections.emptyList();
        }
        int count = bounsCodeMapper.getBounsCount(currentUser.getCorpId(), userIds);
        reqDto.getPageDto().setCount(count);
        reqDto.getPageDto().setCurPageCount(bounsCodes.size());
        // Creator ids can repeat across batches; they are passed to the lookup as they are.
        List<Long> createByList = bounsCodes.stream().map(MarketingBounsCode::getCreateBy).collect(Collectors.toList());
        Map<Long, String> userMap = null;
        if (CollectionUtils.isNotEmpty(createByList)) {
            userMap = userMapper.selectUserIdAndNameByIds(currentUser.getBizId(), currentUser.getCorpId(), createByList);
        }
        log.info("getBounsList userMap: {}", userMap);
        List<BounsListRespDto> respDtos = Lists.newArrayList();
        for (MarketingBounsCode bounsCode : bounsCodes) {
            BounsListRespDto respDto = new BounsListRespDto();
            // The public id is the generated num, which getBounsByNum accepts in the other
            // methods; the database id is not returned.
            respDto.setId(bounsCode.getNum());
            respDto.setCodeName(bounsCode.getName());
            respDto.setCreateTime(bounsCode.getCreateTime());
            // A creator missing from the user lookup gets a null name.
            if (Objects.nonNull(userMap)) {
                respDto.setCreatorName(userMap.get(bounsCode.getCreateBy()));
            }
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * Uses the same corp and managed-user scoping as getBounsList but is not paged and sets no
     * creator names; which batches are returned is decided by the mapper's getUseBounsList query.
     */
    @Override
    public List<BounsListRespDto> getUseBounsList() {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("getUseBounsList operatorId:{}, corpId:{}", currentUser.getId(), currentUser.getCorpId());
        Set<Long> userIds = userRoleCommonService.getManageUserIds();
        log.info("getUseBounsList userIds: {}", userIds);
        List<MarketingBounsCode> bounsCodes = bounsCodeMapper.getUseBounsList(currentUser.getCorpId(), userIds);
        log.info("getUseBounsList bounsCodes: {}", bounsCodes);
        if (CollectionUtils.isEmpty(bounsCodes)) {
            log.warn("getUseBounsList, 未查询到兑换码子表记录");
            return Collections.emptyList();
        }
        List<BounsListRespDto> respDtos = Lists.newArrayList();
        for (MarketingBounsCode bounsCode : bounsCodes) {
            BounsListRespDto respDto = new BounsListRespDto();
            respDto.setId(bounsCode.getNum());
            respDto.setCodeName(bounsCode.getName());
            respDto.setCreateTime(bounsCode.getCreateTime());
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * Pages one batch's codes, optionally filtered by contact name; the batch is found by its num
     * within the caller's corp, and an unknown num raises PARAM_ERROR. The total comes from a
     * separate count query that uses the same filter.
     */
    @Override
    public List<BounsSubListRespDto> getBounsSubList(BounsSubReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("getBounsSubList,params:{}, operatorId:{}, corpId:{}", reqDto, currentUser.getId(), currentUser.getCorpId());
        MarketingBounsCode bounsCode = bounsCodeMapper.getBounsByNum(reqDto.getId(), currentUser.getCorpId());
        if (Objects.isNull(bounsCode)) {
            log.warn("根据id:{}未查询到兑换码记录", reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务唯一标识不合法");
        }
        List<MarketingBounsCodeSub> bounsCodeSubs = bounsCodeSubMapper.getBounsSubById(bounsCode.getId(), currentUser.getCorpId(),
                reqDto.getContactName(), reqDto.getPageDto().getOffset(), reqDto.getPageDto().getPageSize());
        // Returns before the page DTO's counts are set when the page is empty.
        if (CollectionUtils.isEmpty(bounsCodeSubs)) {
            log.warn("根据id:{}未查询到兑换码子表记录", bounsCode.getId());
            return Collections.emptyList();
        }
        int count = bounsCodeSubMapper.getCountBounsSubById(bounsCode.getId(), currentUser.getCorpId(), reqDto.getContactName());
        reqDto.getPageDto().setCount(count);
        reqDto.getPageDto().setCurPageCount(bounsCodeSubs.size());
        return getBounsSubList(bounsCodeSubs, currentUser.getCorpId());
    }

    /**
     * Enriches code rows with two batched queries instead of one per row: plan names by marketing
     * id and contacts by contact id, each run only for the distinct non-null or non-blank ids
     * present.
     */
    private List<BounsSubListRespDto> getBounsSubList(List<MarketingBounsCodeSub> bounsCodeSubs, String corpId) {
        Set<Long> marketingIds = bounsCodeSubs.stream().map(MarketingBounsCodeSub::getMarketingId).filter(Objects::nonNull).collect(Collectors.toSet());
        log.info("getBounsSubList marketingIds: {}", marketingIds);
        Set<String> contactIds = bounsCodeSubs.stream().map(MarketingBounsCodeSub::getContactId).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        log.info("getBounsSubList contactIds: {}", contactIds);
        Map<Long, String> marketingNameMap = null;
        if (CollectionUtils.isNotEmpty(marketingIds)) {
            List<MarketingPlan> marketingPlans = marketingPlanMapper.queryByIds(corpId, marketingIds);
            if (CollectionUtils.isNotEmpty(marketingPlans)) {
                // Collectors.toMap throws IllegalStateException on a repeated key, so the plan
                // query must return at most one record per id; the same holds for the contact map
                // below.
                marketingNameMap = marketingPlans.stream().collect(Collectors.toMap(MarketingPlan::getId, MarketingPlan::getName));
            } else {
                log.info("getBounsSubList marketingPlans is empty");
            }
        }
        log.info("getBounsSubList marketingNameMap: {}", marketingNameMap);
        Map<String, WeworkContact> marketingContactMap = null;
        if (CollectionUtils.isNotEmpty(contactIds)) {
            List<WeworkContact> weworkContacts = weworkContactMapper.selectByCorpIdAndContactIds(corpId, contactIds);
            if (CollectionUtils.isNotEmpty(weworkContacts)) {
                marketingContactMap = weworkContacts.stream().collect(Collectors.toMap(WeworkContact::getContactId, a -> a));
            } else {
                log.info("getBounsSubList weworkContacts is empty");
            }
        }
        log.info("getBounsSubList marketingContactMap: {}", marketingContactMap);
        List<BounsSubListRespDto> dtos = Lists.newArrayList();
        for (MarketingBounsCodeSub bounsCodeSub : bounsCodeSubs) {
            BounsSubListRespDto respDto = new BounsSubListRespDto();
            respDto.setId(bounsCodeSub.getNum());
            respDto.setContent(bounsCodeSub.getContent());
            respDto.setStatus(bounsCodeSub.getStatus());
            if (Objects.nonNull(marketingNameMap)) {
                respDto.setMarketingName(marketingNameMap.get(bounsCodeSub.getMarketingId()));
            }
            // Either map stays null when its ids were absent or its query returned nothing, and
            // the matching fields then stay unset. The avatar and name shown come from the current
            // contact record.
            if (Objects.nonNull(marketingContactMap)) {
                WeworkContact contact = marketingContactMap.get(bounsCodeSub.getContactId());
                if (Objects.nonNull(contact)) {
                    //头像和名字
                    respDto.setContactAvatar(contact.getAvatar());
                    respDto.setContactName(contact.getName());
                }
            }
            respDto.setSendTime(bounsCodeSub.getSendTime());
            dtos.add(respDto);
        }
        return dtos;
    }

    /**
     * Claims one available code inside a transaction: takes the first row from
     * getBounsSubAwardList and records the marketing activity, its type and the receiving contact
     * on it. Returns null when no code is left. The returned object is the row as read before the
     * update, so it does not carry the values just written. rollbackFor covers checked exceptions
     * too, so any failure undoes the update.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public MarketingBounsCodeSub getBounsCode(BounsAwardReqDto reqDto, String corpId) {
        reqDto.validate();
        List<MarketingBounsCodeSub> bounsCodeSubs = bounsCodeSubMapper.getBounsSubAwardList(reqDto.getBounsId(), corpId);
        if (CollectionUtils.isEmpty(bounsCodeSubs)) {
            log.info("getBounsCode 未获取到可用的兑换码列表");
            return null;
        }
        MarketingBounsCodeSub bounsCodeSub = bounsCodeSubs.get(0);
        bounsCodeSubMapper.updateBounsSub(bounsCodeSub.getId(), reqDto.getMarketingId(),
                reqDto.getMarketingType(), reqDto.getContactId(), reqDto.getContactName());
        return bounsCodeSub;
    }
}
