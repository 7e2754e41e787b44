/*
 * Builds and serves outbound-call statistics. analyse counts one business's call records for a
 * time window, per user, TypeEnum value and CallTypeEnum value, and replaces that day's stored
 * rows. statistic reads the stored rows back for a date range and shapes them into response rows,
 * and exportExcel writes those rows into an XLS sheet streamed to the HTTP response. autoAnalyse
 * and billCallDurationBackfill drive analyse for many businesses or dates. Because analyse deletes
 * a day's rows before inserting, rerunning it for the same business and day recomputes that day
 * instead of adding to it.
 */
package com.syrizo.scrm.call.service.impl;

import com.syrizo.scrm.call.dto.req.CallRecordReqDto;
import com.syrizo.scrm.call.dto.req.CallStatisticReqDto;
import com.syrizo.scrm.call.enums.StatusEnum;
import com.syrizo.scrm.call.enums.TypeEnum;
import com.syrizo.scrm.call.service.CallCommonService;
import com.syrizo.scrm.call.service.CallStatisticService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.call.enums.CallTypeEnum;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.ScrmUserService;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.call.dto.CallRecordQueryParams;
import com.syrizo.scrm.dal.call.dto.CallStatisticQueryParams;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.entity.CallRecordCriteria;
import com.syrizo.scrm.dal.call.entity.CallStatistic;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.call.mapper.CallStatisticMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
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
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * 外呼数据统计
 */
@Service
public class CallStatisticServiceImpl extends CallCommonService implements CallStatisticService {
    private static final Logger log = LoggerFactory.getLogger(CallStatisticServiceImpl.class);

    /**
     * Both header arrays hold five entries, and exportExcel indexes dateHeaders with the length of
     * userHeaders as its loop bound, so the two arrays must stay the same length.
     */
    private static final String[] dateHeaders = new String[]{"日期", "已接通电话", "未接通电话", "通话时长(分)", "计费时长(分)"};
    private static final String[] userHeaders = new String[]{"部门/人员", "已接通电话", "未接通电话", "通话时长(分)", "计费时长(分)"};

    @Resource
    private CallStatisticMapper callStatisticMapper;
    @Resource
    private CallRecordMapper callRecordMapper;
    @Autowired
    private IdGen idGen;
    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    /**
     * Fills the three fields inherited from CallCommonService with the injected services; the
     * mappers and IdGen are injected into fields instead.
     */
    public CallStatisticServiceImpl(UserRoleCommonService userRoleCommonService, ScrmUserService scrmUserService, NodeService nodeService) {
        this.userRoleCommonService = userRoleCommonService;
        this.scrmUserService = scrmUserService;
        this.nodeService = nodeService;
    }

    @Override
    public List<CallRecordReqDto.CallStatisticRespDto> statistic(CallStatisticReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        // Validation runs against the logged-in user before that user's bizId is read and turned
        // into query parameters.
        reqDto.validateStatisticParams(currentUser);
        log.info("statistic record: {}", reqDto);
        Long bizId = currentUser.getBizId();
        CallStatisticQueryParams queryParams = reqDto.to(bizId);
        // 获取 userId 集合
        Collection<Long> userIds = getManageUserIds(bizId, reqDto.getNodeId(), reqDto.getUserId());
        queryParams.setUserIds(userIds);
        List<CallStatistic> statistic = callStatisticMapper.statistic(queryParams);
        List<CallRecordReqDto.CallStatisticRespDto> resultList = new ArrayList<>();
        // mode is unboxed in the comparisons below, so it must not be null; mode 1 means one row
        // per calendar day, and any other mode means one row per stored statistic row.
        Integer mode = reqDto.getMode();
        // The list of day strings across the requested range provides the x axis for mode 1.
        List<String> days = DateUtil.betweenDayStr(reqDto.getStartDate(), reqDto.getEndDate());
        if (CollectionUtils.isEmpty(statistic)) {
            // With no stored data, mode 1 still returns one all-zero row per day so the axis stays
            // continuous, while other modes return an empty list.
            if (mode == 1) {
                days.stream().forEach(day -> {
                    resultList.add(
                            CallRecordReqDto.CallStatisticRespDto.builder().x(day)
                                    .successCount(0).callDuration(0).billCallDuration(0).emptyCount(0)
                                    .downCount(0).busyCount(0).nobodyCount(0).hangCount(0).closeCount(0)
                                    .notSupportCount(0)
                                    .build());
                });
            }
        } else {
            if (mode == 1) {
                days.stream().forEach(day -> {
                    // Takes the first stored row whose date string equals the day, so stored dates
                    // must use the same format as betweenDayStr; for example, a three-day range
                    // with data only on the middle day yields three rows, the first and last all
                    // zeros.
                    CallStatistic matched = statistic.stream().filter(item -> day.equals(item.getDate())).findFirst().orElse(null);
                    // ObjectUtils.isEmpty is true for null, so a day with no matching row gets
                    // zeros in every field.
                    boolean hasData = !ObjectUtils.isEmpty(matched);
                    resultList.add(
                            CallRecordReqDto.CallStatisticRespDto.builder().x(day)
                                    .successCount(hasData ? matched.getSuccessCount() : 0)
                                    .callDuration(hasData ? matched.getCallDuration() : 0)
                                    .billCallDuration(hasData ? matched.getBillCallDuration() : 0)
                                    .emptyCount(hasData ? matched.getEmptyCount() : 0)
                                    .downCount(hasData ? matched.getDownCount() : 0)
                                    .busyCount(hasData ? matched.getBusyCount() : 0)
                                    .nobodyCount(hasData ? matched.getNobodyCount() : 0)
                                    .hangCount(hasData ? matched.getHangCount() : 0)
                                    .closeCount(hasData ? matched.getCloseCount() : 0)
                                    .notSupportCount(hasData ? matched.getNotSupportCount() : 0)
                                    .build());
                });
            } else {
                // In non-day modes, each stored row becomes one response row through
                // CallStatisticRespDto.from with the current mode, and a null element becomes an
                // empty DTO.
                for (CallStatistic callStatistic : statistic) {
                    if (ObjectUtils.isEmpty(callStatistic)) {
                        resultList.add(new CallRecordReqDto.CallStatisticRespDto());
                        continue;
                    }
                    resultList.add(CallRecordReqDto.CallStatisticRespDto.from(callStatistic, reqDto.getMode()));
                }
            }
        }
        // 非按日期统计时根据通话时长降序排列，按日期统计保持日期顺序
        if (mode != 1) {
            // Comparing o2 to o1 gives descending order, so call durations of 30, 90 and 60 come
            // out as 90, 60, 30.
            resultList.sort((o1, o2) -> o2.getCallDuration().compareTo(o1.getCallDuration()));
        }
        return resultList;
    }

    @Override
    public void analyse(CallStatisticReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("analyse record : {}", reqDto);
        Long bizId;
        String corpId;
        Date startTime;
        Date endTime;
        // A request without a bizId comes from a logged-in user and is validated and limited to
        // today; a request with a bizId comes from autoAnalyse or the backfill, which supply the
        // business, corp and window themselves.
        if (ObjectUtils.isEmpty(reqDto.getBizId())) {
            reqDto.validateAnalyseParams(currentUser);
            bizId = currentUser.getBizId();
            corpId = currentUser.getCorpId();
            startTime = DateUtil.getTodayStartTime();
            endTime = DateUtil.getTodayEndTime();
        } else {
            bizId = reqDto.getBizId();
            corpId = reqDto.getCorpId();
            startTime = reqDto.getStartTime();
            endTime = reqDto.getEndTime();
        }
        // 获取时间范围内有通话记录的用户集合(按用户维度统计)
        List<CallRecord> users;
        CallRecordQueryParams queryParams = new CallRecordQueryParams();
        queryParams.setBizId(bizId);
        queryParams.setStartDate(startTime);
        queryParams.setEndDate(endTime);
        // Each returned record stands for one user who has calls in the window, and it supplies
        // the userId and nodeId that are stored with that user's rows.
        users = callRecordMapper.userList(queryParams);
        // Rows are keyed by the start day only, so a window that spans several days is stored
        // under its first day.
        String date = DateUtil.dateToDateString(startTime, "yyyy-MM-dd");
        CallStatistic.CallStatisticBuilder callStatisticBuilder = buildCallStatistic(bizId, corpId, date);
        // 先删除当天已有的统计数据, 再重新插入
        callStatisticMapper.delete(callStatisticBuilder.build());
        // queryParams and the builder are shared across all users, and insertCallStatistic
        // overwrites their per-user fields on each pass.
        users.forEach(user -> insertCallStatistic(queryParams, callStatisticBuilder, user));
    }

    @Override
    public void autoAnalyse(Date startTime, Date endTime) {
        // Used for scheduled recomputation; the window is passed unchanged to analyse for each
        // business.
        log.info("autoAnalyse startTime: {},endTime: {}", startTime, endTime);
        CallRecordQueryParams queryParams = new CallRecordQueryParams();
        queryParams.setStartDate(startTime);
        queryParams.setEndDate(endTime);
        // Each returned record supplies a bizId and corpId, and analyse runs once per record; if a
        // business appears twice, it is recomputed rather than counted twice.
        List<CallRecord> records = callRecordMapper.bizList(queryParams);
        for (CallRecord callRecord : records) {
            CallStatisticReqDto reqDto = new CallStatisticReqDto();
            reqDto.setBizId(callRecord.getBizId());
            reqDto.setCorpId(callRecord.getCorpId());
            reqDto.setStartTime(startTime);
            reqDto.setEndTime(endTime);
            analyse(reqDto);
        }
    }

    @Override
    public void exportExcel(CallStatisticReqDto reqDto, HttpServletResponse response) {
        log.info("exportExcel reqDto:{}", reqDto);
        // The sheet is built in memory and written to the response only after all rows are filled.
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("数据统计");
        String fileName = "外呼数据统计.xls";
        //创建标题行的行对象
        HSSFRow row = sheet.createRow(0);
        row.setZeroHeight(false);
        // POI row height is in twips (1/20 point), so 25 * 14.4 = 360 twips gives an 18-point
        // header row.
        row.setHeight((short) (25 * 14.4));
        HSSFCellStyle headerCellStyle = workbook.createCellStyle();  //创建一个列头样式对象
        headerCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());  //设置头行前景填充样式
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short) 12);
        headerCellStyle.setFont(headerFont);
        // Reuses statistic, so the export applies the same validation, user scope, zero-filling
        // and ordering as the on-screen query.
        List<CallRecordReqDto.CallStatisticRespDto> dtoList = statistic(reqDto);
        for (int i = 0; i < userHeaders.length; i++) {
            // Column width is in 1/256ths of a character, so 6400 is 25 characters.
            sheet.setColumnWidth(i, 6400);
            HSSFCell cell = row.createCell(i);
            cell.setCellStyle(headerCellStyle);
            HSSFRichTextString text;
            // In mode 1 the first column holds dates; in other modes it holds departments or
            // people.
            if (reqDto.getMode() == 1) {
                text = new HSSFRichTextString(dateHeaders[i]);
            } else {
                text = new HSSFRichTextString(userHeaders[i]);
            }
            cell.setCellValue(text);
        }
        //写入内容
        if (dtoList.size() > 0) {
            //标题行之后开始写入数据
            int rowNum = 1;
            for (CallRecordReqDto.CallStatisticRespDto respDto : dtoList) {
                HSSFRow ssRow = sheet.createRow(rowNum);
                ssRow.createCell(0).setCellValue(respDto.getX());
                ssRow.createCell(1).setCellValue(respDto.getSuccessCount());
                // The unconnected total is the sum of the seven failure-status counts; the success
                // count stays in its own column.
                Integer failCount = respDto.getBusyCount() + respDto.getCloseCount() + respDto.getDownCount() + respDto.getHangCount() +
                        respDto.getEmptyCount() + respDto.getNobodyCount() + respDto.getNotSupportCount();
                ssRow.createCell(2).setCellValue(failCount);
                Integer callDuration = respDto.getCallDuration();
                // callDuration is in seconds and is shown as minutes plus seconds: 125 becomes
                // 2分5秒, and 45 becomes 45秒.
                int seconds = callDuration % 60;
                int minutes = callDuration / 60;
                ssRow.createCell(3).setCellValue(minutes == 0 ? (seconds + "秒") : (minutes + "分" + seconds + "秒"));
                Integer billCallDuration = respDto.getBillCallDuration();
                // Billed duration is not converted and is written with the minute suffix as
                // stored.
                ssRow.createCell(4).setCellValue(billCallDuration + "分");
                rowNum++;
            }
        }
        // Encoding and headers are set, and flushBuffer commits them, before the workbook bytes
        // are streamed; an IOException is only logged, so the caller gets no error.
        try {
            //设置编码
            response.setCharacterEncoding("UTF-8");
            //设置头部信息  Content-Disposition: attachment;filename=FileName.txt
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            //设置ContentType 内容类型
            response.setHeader("content-Type", "application/vnd.ms-excel");
            //刷新缓冲
            response.flushBuffer();
            //将workbook中的内容写入到相应的流中
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            log.error("export call statistic error", e);
        }
    }

    @Override
    public void billCallDurationBackfill(Long bizId, int depth) {
        // The count of all BusinessCustomer rows caps the recursion depth.
        int customerCount = businessCustomerMapper.selectCount(new BusinessCustomer());
        // A call with a null bizId recurses with depth + 1, and each recursive call passes a
        // non-null bizId into the first branch, so the depth grows by at most one.
        if (depth > customerCount) {
            log.info("oversize depth, return");
            return;
        }
        if (bizId != null) {
            List<CallStatistic> statistics = callStatisticMapper.select(CallStatistic.builder().bizId(bizId).build());
            if (CollectionUtils.isEmpty(statistics)) {
                log.info("bizId has no data in call statistic, return");
                return;
            }
            // The groupingBy key set gives each distinct stored date for the business once, so
            // each day is re-analysed once.
            Set<String> dates = statistics.stream().collect(Collectors.groupingBy(CallStatistic::getDate)).keySet();
            for (String date : dates) {
                CallStatisticReqDto reqDto = new CallStatisticReqDto();
                reqDto.setBizId(bizId);
                // The corpId of the first stored row is used for every date of this business.
                reqDto.setCorpId(statistics.get(0).getCorpId());
                // The window covers the whole stored day, so analyse re-keys its rows under the
                // same date it deletes.
                reqDto.setStartTime(DateUtil.getTheDateBeginFromString(date));
                reqDto.setEndTime(DateUtil.getTheDateEndFromString(date));
                analyse(reqDto);
                log.info("bizId:{}, date:{} has backfill success", bizId, date);
            }
        } else {
            List<CallStatistic> statistics = callStatisticMapper.selectAll();
            if (CollectionUtils.isEmpty(statistics)) {
                log.info("has no data in call statistic, return");
                return;
            }
            // The distinct businesses that appear anywhere in the stored statistics are each
            // backfilled through a recursive call.
            Set<Long> bizIds = statistics.stream().collect(Collectors.groupingBy(CallStatistic::getBizId)).keySet();
            for (Long biz : bizIds) {
                billCallDurationBackfill(biz, depth + 1);
            }
        }
    }


    /**
     * For every combination of TypeEnum and CallTypeEnum, this counts the user's records per
     * status in the window and inserts one row per combination that has any calls.
     */
    private void insertCallStatistic(CallRecordQueryParams queryParams, CallStatistic.CallStatisticBuilder callStatisticBuilder, CallRecord user) {
        log.info("insertCallStatistic bizId:{},user:{},date:{}", queryParams.getBizId(), user.getUserId(), DateUtil.dateToDateString(queryParams.getStartDate()));
        Long userId = user.getUserId();
        Long nodeId = user.getNodeId();
        for (TypeEnum type : TypeEnum.values()) {
            for (CallTypeEnum callType : CallTypeEnum.values()) {
                // 选项统计置为 0
                int successCount = 0, nobodyCount = 0, emptyCount = 0, downCount = 0, busyCount = 0, hangCount = 0, closeCount = 0, notSupportCount = 0;
                int typeInt = type.getValue();
                int callTypeInt = callType.getValue();
                for (StatusEnum value : StatusEnum.values()) {
                    int statusInt = value.getValue();
                    // START and LINK are skipped, so records still in those states add to no
                    // counter; every other status runs its own count query.
                    if (StatusEnum.START.getValue() == statusInt || StatusEnum.LINK.getValue() == statusInt) {
                        continue;
                    } else {
                        CallRecordCriteria callRecordCriteria = new CallRecordCriteria();
                        callRecordCriteria.createCriteria().andBizIdEqualTo(queryParams.getBizId()).andUserIdEqualTo(userId)
                                .andStatusEqualTo(statusInt)
                                .andTypeEqualTo(typeInt)
                                .andUserTypeEqualTo(callTypeInt)
                                .andCreateTimeBetween(queryParams.getStartDate(), queryParams.getEndDate());
                        // Each count is a separate database query, so the number of queries grows
                        // with users × types × user types × statuses.
                        int count = callRecordMapper.selectCountByExample(callRecordCriteria);
                        // The status int is matched by its literal value to a counter; a status
                        // value with no matching case is counted but the result is discarded.
                        switch (statusInt) {
                            case -1:
                                notSupportCount = count;
                                break;
                            case 1:
                                successCount = count;
                                break;
                            case 2:
                                nobodyCount = count;
                                break;
                            case 3:
                                emptyCount = count;
                                break;
                            case 4:
                                downCount = count;
                                break;
                            case 5:
                                busyCount = count;
                                break;
                            case 6:
                                hangCount = count;
                                break;
                            case 7:
                                closeCount = count;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // A combination with no counted records is skipped, so no all-zero rows are
                // stored.
                if (successCount == 0 && nobodyCount == 0 && emptyCount == 0 && downCount == 0 && busyCount == 0
                        && hangCount == 0 && closeCount == 0 && notSupportCount == 0) {
                    continue;
                }
                //通话时长(秒)
                queryParams.setUserId(userId);
                queryParams.setUserType(callTypeInt);
                queryParams.setType(typeInt);
                int callDuration = callRecordMapper.callDuration(queryParams);
                int billCallDuration = callRecordMapper.billCallDuration(queryParams);
                // Every per-row field is set again on each insert, so values from the previous
                // combination or user are not carried over; bizId, corpId and date come from
                // buildCallStatistic, and num is a fresh id from IdGen.
                callStatisticBuilder
                        .num(idGen.getNum()).type(typeInt).userType(callTypeInt)
                        .nobodyCount(nobodyCount).emptyCount(emptyCount).downCount(downCount).busyCount(busyCount).hangCount(hangCount)
                        .successCount(successCount).closeCount(closeCount).notSupportCount(notSupportCount)
                        .callDuration(callDuration).billCallDuration(billCallDuration)
                        .userId(userId).nodeId(nodeId)
                        .createBy(-1L).createTime(new Date()).updateBy(-1L).updateTime(new Date());
                callStatisticMapper.insert(callStatisticBuilder.build());
            }
        }
    }


    /**
     * Returns a builder that holds only the business and day key; it is used both as the delete
     * filter and as the base for every inserted row.
     */
    private CallStatistic.CallStatisticBuilder buildCallStatistic(Long bizId, String corpId, String date) {
        return CallStatistic.builder().bizId(bizId).corpId(corpId).date(date);
    }
}
