/*
 * Moves add-friend data between spreadsheets and the rest of the service. An upload is parsed into
 * a workbook and checked for a single sheet, a row limit and a fixed fifth-row header, then each
 * data row is sorted into valid, invalid, duplicate or empty. Error text is written into a third
 * column of that same workbook, which is saved to a local file, uploaded to object storage and
 * deleted, and its URL is returned with the counts. The two exports read rows from
 * TelAddFriendService: the task detail export builds a .xls sheet cell by cell with a room-name
 * lookup per row, and the member export hands its list to PojoExportExcel.
 */
package com.syrizo.scrm.teladdfriend.service.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.component.PojoExportExcel;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.addfriend.TelAndRemarkDto;
import com.syrizo.scrm.common.enums.TelAddFriendStatus;
import com.syrizo.scrm.common.utils.ExcelUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.telAddFriend.dto.TelAddFriendDetailDto;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTask;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelTaskDetailRoomMapper;
import com.syrizo.scrm.teladdfriend.dto.DownloadTelReqDto;
import com.syrizo.scrm.teladdfriend.dto.ImportResultDto;
import com.syrizo.scrm.teladdfriend.dto.TaskWeworkUserAddFriendDto;
import com.syrizo.scrm.teladdfriend.dto.TaskWeworkUserAddFriendReq;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendDetailReqDto;
import com.syrizo.scrm.teladdfriend.service.ImportFileService;
import com.syrizo.scrm.teladdfriend.service.TelAddFriendService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImportFileServiceImpl implements ImportFileService {
    private static final Logger log = LoggerFactory.getLogger(ImportFileServiceImpl.class);

    /**
     * Destination of the annotated import workbook; the URL that uploadFile returns, keyed by the
     * current user's corp id, is put into the import result.
     */
    @Autowired
    private AliyunOss aliyunOss;

    /**
     * Source of the rows for both exports: detailList for the task detail download and
     * weworkUserAddList for the member export.
     */
    @Autowired
    private TelAddFriendService telAddFriendService;

    /**
     * Resolves the task number of a download request; a missing task ends the download with a
     * parameter error.
     */
    @Autowired
    private TelAddFriendTaskMapper telAddFriendTaskMapper;

    /**
     * Queried once per exported detail row for the names of rooms joined, using the corp id,
     * contact id and task detail id.
     */
    @Autowired
    private TelTaskDetailRoomMapper telTaskDetailRoomMapper;

    /**
     * Rows above the data: the header is the fifth row (index 4) and data starts at index 5. The
     * same count is subtracted from the sheet's physical row count, so the data total counts on
     * all five leading rows existing.
     */
    private static final int HEADER_ROWS = 5;

    /**
     * Limit on physical rows below the header; with 5 header rows, a sheet of 5005 physical rows
     * passes and one of 5006 (5001 data rows) is rejected.
     */
    private static final int MAX_ROWS = 5000;

    /**
     * Required text of the first header cell, compared with equals, so the match must be exact.
     */
    private static final String HEADER_FIRST_CELL_STR = "手机号（必填）";

    /**
     * Required text of the second header cell, also compared with equals.
     */
    private static final String HEADER_SECOND_CELL_STR = "备注名";

    /**
     * Titles of the nine columns of the detail download, in the order of the cell indexes 0 to 8
     * that each data row fills.
     */
    private static final String[] HEADERS = { "电话号码", "任务备注名", "任务客户标签", "分配成员", "添加状态", "添加时间", "导入时间", "是否入群", "群名称"};

    /**
     * Relative to the process working directory; created on demand, and each import result sits
     * here only until it is uploaded.
     */
    private static final String IMPORT_FILE_DIR = "./importDir/telAddFriend";

    @Override
    public void downLoadExcel(DownloadTelReqDto param, HttpServletResponse response) {
        // The current user supplies the corp id for the per-row room-name query as well as for the
        // log entry.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("downLoadExcel,params:{}, operatorId:{}, corpId:{}", param, userInfo.getId(), userInfo.getCorpId());
        param.validateParams();
        //  查询手机号导入任务
        TelAddFriendTask task = telAddFriendTaskMapper.selectByNum(param.getTaskNum());
        if (Objects.isNull(task)) {
            log.warn("根据taskNum:{}未查询到记录", param.getTaskNum());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "任务唯一标识不合法");
        }

        // 任务详情参数
        TelAddFriendDetailReqDto telAddFriendDetailReqDto  = new TelAddFriendDetailReqDto();
        // Only these six filters are passed on; the download request's fields are copied one by
        // one into the detail request.
        telAddFriendDetailReqDto.setTaskNum(param.getTaskNum());
        telAddFriendDetailReqDto.setQuery(param.getQuery());
        telAddFriendDetailReqDto.setStatus(param.getStatus());
        telAddFriendDetailReqDto.setBeginCreateTime(param.getBeginCreateTime());
        telAddFriendDetailReqDto.setEndCreateTime(param.getEndCreateTime());
        telAddFriendDetailReqDto.setIsJoinRoom(param.getIsJoinRoom());
        // 查询任务详情数据
        List<TelAddFriendDetailDto> detailList = telAddFriendService.detailList(telAddFriendDetailReqDto);
        // 导出数据
        HSSFWorkbook workbook = new HSSFWorkbook();
        String taskName = task.getTaskName();
        // Characters a sheet name cannot hold are replaced with a dash, while the file name keeps
        // the raw task name and is URL-encoded when the header is set.
        String sheetName = ExcelUtil.replaceSpecialChar(taskName, "-");
        HSSFSheet sheet = workbook.createSheet(sheetName);
        String fileName = task.getTaskName() + "_加好友详情.xls";
        // 创建标题行
        HSSFRow row = sheet.createRow(0);
        // Row height is in twentieths of a point, so 360 gives an 18-point header row.
        row.setZeroHeight(false);
        row.setHeight((short)360);
        HSSFCellStyle headerCellStyle = workbook.createCellStyle();
        // 设置单元格的背景颜色为灰色
        headerCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND); // 填充模式必须设置为 FillPatternType.SOLID_FOREGROUND
        Font headerFont = workbook.createFont();
        // 加粗字体
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short)12); // 设置字号
        headerCellStyle.setFont(headerFont);
        for(int i = 0; i < HEADERS.length; i++){
            // Column width is in 1/256 of a character, so 6400 makes each of the nine columns 25
            // characters wide.
            sheet.setColumnWidth(i, 6400);
            HSSFCell cell = row.createCell(i);
            cell.setCellStyle(headerCellStyle);
            HSSFRichTextString text = new HSSFRichTextString(HEADERS[i]);
            // 创建并设置单元格内容
            cell.setCellValue(text);
        }
        // One formatter serves every row of this call; it is a local variable, so no other thread
        // shares it.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // 创建数据行
        int rowNum = 1;
        for (TelAddFriendDetailDto detail : detailList) {
            HSSFRow row1 = sheet.createRow(rowNum);
            row1.createCell(0).setCellValue(detail.getTel());
            row1.createCell(1).setCellValue(detail.getRemark());
            List<String> tagNames = detail.getTagNames();
            // Cells for tags, add time and room names are left uncreated when there is no value,
            // so those columns stay empty instead of holding blank strings.
            if (CollectionUtils.isNotEmpty(tagNames)) {
                row1.createCell(2).setCellValue(String.join("/", tagNames));
            }
            row1.createCell(3).setCellValue(detail.getWeworkUserName());
            // A status code with no matching enum entry is written as an empty string.
            TelAddFriendStatus telAddFriendStatus = TelAddFriendStatus.getTelAddFriendStatus(detail.getStatus());
            row1.createCell(4).setCellValue(Objects.nonNull(telAddFriendStatus) ? telAddFriendStatus.getDesc() : "");
            if (Objects.nonNull(detail.getAddTime())) {
                row1.createCell(5).setCellValue(simpleDateFormat.format(detail.getAddTime()));
            }
            row1.createCell(6).setCellValue(simpleDateFormat.format(detail.getCreateTime()));
            // Any non-null, non-zero flag counts as joined; both null and 0 give 否.
            if (detail.getIsJoinRoom() != null && detail.getIsJoinRoom() != 0) {
                row1.createCell(7).setCellValue("是");
            } else {
                row1.createCell(7).setCellValue("否");
            }
            // 群名称
            List<String> roomNames = telTaskDetailRoomMapper.queryJoinRoomNames(userInfo.getCorpId(),
                    detail.getContactId(), detail.getTaskDetailId());
            if (CollectionUtils.isNotEmpty(roomNames)) {
                // Several room names share one cell, separated by a comma and a space.
                row1.createCell(8).setCellValue(Joiner.on(", ").join(roomNames));
            }
            rowNum++;
        }

        try {
            // Headers are set and flushed before the workbook is written, which commits them to
            // the client; URL-encoding the file name keeps a non-ASCII task name intact in
            // Content-Disposition.
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            response.setHeader("content-Type", "application/vnd.ms-excel");
            response.flushBuffer();
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            // A write failure is only logged, and the method then returns normally without an
            // exception.
            log.error("写入excel失败", e);
        }
    }

    @Override
    public void exportTaskWeworkUserList(TaskWeworkUserAddFriendReq param, HttpServletResponse response) {
        // The request goes straight to the service; no task lookup or validation happens here.
        List<TaskWeworkUserAddFriendDto> dataList = telAddFriendService.weworkUserAddList(param);
        // 导出数据
        String fileName = "成员添加详情.xlsx";
        try {
            // Any failure while building or writing the file is logged and rethrown as a business
            // error with a generic message.
            PojoExportExcel.doPrint(dataList, TaskWeworkUserAddFriendDto.class, "成员添加详情", response, fileName);
        } catch (Exception e) {
            log.error("exportTaskWeworkUserList error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导出文件出错");
        }
    }

    @Override
    public ImportResultDto importExcelFile(InputStream inp) {
        OutputStream outputStream = null;
        try {
            // Parsing writes error text into this workbook, so the file saved next is the uploaded
            // sheet with its error column filled in.
            Workbook workbook = create(inp);
            ImportResultDto importResultDto = parseExcel(workbook);
            File dir = new File(IMPORT_FILE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The millisecond timestamp keeps the names of separate imports apart in the shared
            // directory.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
            String fileName = IMPORT_FILE_DIR + File.separator + simpleDateFormat.format(new Date()) + "_手机号导入结果.xlsx";
            File file = new File(fileName);
            outputStream = new FileOutputStream(file);
            workbook.write(outputStream);
            outputStream.close();
            // The upload is keyed by the current user's corp id, and the local copy is removed
            // only after the upload call returns.
            String fileUrl = aliyunOss.uploadFile(LoginUtils.getCurrentUser().getCorpId(), file, file.getName());
            importResultDto.setFileUrl(fileUrl);
            // 上传成功后删除本地文件
            if (file.exists()) {
                file.delete();
            }
            return importResultDto;
        } catch (Exception e) {
            // Validation failures from parseExcel keep their message and are re-raised as
            // parameter errors; anything else, such as an unreadable stream or an I/O error,
            // becomes a generic format error.
            if (e instanceof BusinessException) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导入文件格式不正确");
        }
    }

    /**
     * Returns the counts and the accepted mobile/remark pairs, and marks rejected rows in column 2
     * of the workbook. It throws a business error on a sheet count other than one, too many rows
     * or a wrong header.
     */
    private ImportResultDto parseExcel(Workbook workbook) {
        int numberOfSheets = workbook.getNumberOfSheets();
        if (numberOfSheets != NumberUtils.INTEGER_ONE) {
            if (log.isWarnEnabled()) {
                log.warn("excel文件sheet页数为:{}", numberOfSheets);
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "excel文件中sheet页数不为1");
        }

        Sheet sheet = workbook.getSheetAt(0);
        // Physical rows are the rows that exist in the file, so gaps between rows do not count
        // toward the limit.
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        if (physicalNumberOfRows - HEADER_ROWS > MAX_ROWS) {

            if (log.isWarnEnabled()) {
                log.warn("excel文件中数据总行数为:{}", physicalNumberOfRows - HEADER_ROWS);
            }

            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "单次最多导入5000条");
        }
        // 标题头校验
        Row headerRow = sheet.getRow(HEADER_ROWS - 1);
        Cell firstCell = headerRow.getCell(NumberUtils.INTEGER_ZERO);
        String firstCellStr = firstCell.getStringCellValue();
        if (!HEADER_FIRST_CELL_STR.equals(firstCellStr)) {
            if (log.isWarnEnabled()) {
                log.warn("标题行第一列标题为:{}", firstCellStr);
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头" + "第一列" + "不为【" + HEADER_FIRST_CELL_STR + "】");
        }
        Cell secondCell = headerRow.getCell(NumberUtils.INTEGER_ONE);
        String secondCellStr = secondCell.getStringCellValue();
        if (!HEADER_SECOND_CELL_STR.equals(secondCellStr)) {
            if (log.isWarnEnabled()) {
                log.warn("标题行第二列标题为:{}", secondCellStr);
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头" + "第二列" + "不为【" + HEADER_SECOND_CELL_STR + "】");
        }
        // Added only after both header checks pass; this column holds the per-row reason written
        // below, and accepted rows leave it empty.
        headerRow.createCell(2).setCellValue("错误信息");
        ImportResultDto importResultDto = new ImportResultDto();
        // Holds mobiles already accepted in this file, so a later row with the same number counts
        // as a duplicate while the first stays valid.
        Set<String> mobiles = Sets.newHashSet();
        List<TelAndRemarkDto> telAndRemarkDtos = Lists.newArrayList();
        int duplicateCount = 0;
        int invalidateCount = 0;
        // Starts as every row below the header; rows empty in both of the first two columns are
        // subtracted at the end.
        int totalCount = physicalNumberOfRows - HEADER_ROWS;
        int notExistDateRow = 0;
        // 数据从标题行的下一行开始
        int i = 0, rowNum = HEADER_ROWS - 1;
        // Walks the rows after the header until totalCount existing rows are read. Missing rows
        // are skipped without being counted, so every existing row is read.
        while (i < totalCount) {
            rowNum = rowNum + 1;
            Row row = sheet.getRow(rowNum);
            if (Objects.isNull(row)){
                continue;
            }
            // 判断当前行是否存在导入数据，如果不存在则直接continue
            if (!existDate(row)) {
                notExistDateRow++;
                i++;
                continue;
            }
            Cell cell = row.getCell(NumberUtils.INTEGER_ZERO);
            if (Objects.isNull(cell)){ // 当前行第一列为空，则是无效手机号
                row.createCell(2).setCellValue("手机号未填写");
                invalidateCount++;
                i++;
                continue;
            }
            // Converting to string lets a mobile stored as a number be read as its digits; the
            // changed type is saved with the result file.
            cell.setCellType(CellType.STRING);
            String mobile = cell.getStringCellValue();
            if (StringUtils.isBlank(mobile)){
                row.createCell(2).setCellValue("手机号未填写");
                invalidateCount++;
                i++;
                continue;
            }
            // Format is checked before duplicates, so only valid numbers ever enter the set.
            if (!MobileUtils.isPhone(mobile)){
                row.createCell(2).setCellValue("手机号格式不正确");
                invalidateCount++;
            } else if (mobiles.contains(mobile)){
                duplicateCount++;
                row.createCell(2).setCellValue("手机号重复");
            } else {
                mobiles.add(mobile);
                TelAndRemarkDto telAndRemarkDto = new TelAndRemarkDto();
                telAndRemarkDto.setTel(mobile);
                // 执行到这里，说明第一列合法, 判断第二列
                cell = row.getCell(NumberUtils.INTEGER_ONE);
                if (Objects.nonNull(cell)){
                    cell.setCellType(CellType.STRING);
                    String remark = cell.getStringCellValue();
                    telAndRemarkDto.setRemark(remark);
                }
                telAndRemarkDtos.add(telAndRemarkDto);
            }
            i++;
        }
        importResultDto.setInvalidCount(invalidateCount);
        importResultDto.setDuplicateCount(duplicateCount);
        // Worked example: 15 physical rows give totalCount 10, and if 2 of them are empty in both
        // columns the reported total is 8, which still includes the invalid and duplicate rows.
        importResultDto.setTotalCount(totalCount - notExistDateRow);
        importResultDto.setTelAndRemarkDtos(telAndRemarkDtos);
        return importResultDto;
    }

    /**
     * True when either of the first two cells holds non-blank text, so a row with only a remark
     * counts as data and is then marked as a missing mobile. Both cells are converted to string
     * type as a side effect.
     */
    public boolean existDate(Row row) {
        if (Objects.isNull(row)){
            return false;
        }
        Cell cell = row.getCell(NumberUtils.INTEGER_ZERO);
        Cell cell2 = row.getCell(NumberUtils.INTEGER_ONE);
        String cellValue = null;
        if (Objects.nonNull(cell)) {
            cell.setCellType(CellType.STRING);
            cellValue = cell.getStringCellValue();
        }
        String cell2Value = null;
        if (Objects.nonNull(cell2)) {
            cell2.setCellType(CellType.STRING);
            cell2Value = cell2.getStringCellValue();
        }
        if (StringUtils.isBlank(cell2Value) && StringUtils.isBlank(cellValue)) {
            log.info("导入数据都为空： val1:{};val2:{}", cellValue, cell2Value);
            return false;
        }

        return true;
    }


    /**
     * Wrapping the stream in a PushbackInputStream with an 8-byte buffer lets WorkbookFactory read
     * the leading bytes that tell the file format and push them back before the real parse.
     */
    private static Workbook create(InputStream inp) throws IOException {
        // If clearly doesn't do mark/reset, wrap up
        if (!inp.markSupported()) {
            inp = new PushbackInputStream(inp, 8);
        }
        return WorkbookFactory.create(inp);
    }



}
