/*
 * Serves meeting features by combining local mapper calls with remote room calls through
 * BaijiacloudApiService, using each corp's partner id, key and domain from MeetingSetting. Remote
 * rooms are imported through loadRoomList and getMeetingInfo, which insert only rooms not yet
 * stored. updateRoomInfo pushes a privacy change to the remote room, rebinds students, rewrites
 * stored join links and refreshes the cache. Other methods export join details as an .xls
 * download, validate an uploaded phone list, map phones to remote student users, resolve an
 * encrypted customer string, fail unpaid orders and fetch stream addresses. Corp-scoped calls
 * begin with baseValidate.
 */
package com.syrizo.scrm.meeting.service.impl;

import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.enums.meeting.MeetingLiveDeliveryAuthMode;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.meeting.dto.MeetingBjyInfo;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjy;
import com.syrizo.scrm.dal.meeting.entity.MeetingBjyStudentInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerParamEncryRelation;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingBjyStudentInfoMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerOrderRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingCustomerParamEncryRelationMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOrderMapper;
import com.syrizo.scrm.dto.GoodsDetailOfficialAuthUrlDto;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudBatchUserResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudMeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudPullUrlResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudPushUrlResp;
import com.syrizo.scrm.meeting.dto.reponse.BaijiacloudRoomListResp;
import com.syrizo.scrm.meeting.dto.reponse.GoodsDetailGetOfficialAuthUrlResp;
import com.syrizo.scrm.meeting.dto.reponse.JoinMeetingRespDto;
import com.syrizo.scrm.meeting.dto.reponse.MeetingBindingMobileResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingCustomerInfoResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingImportFileResp;
import com.syrizo.scrm.meeting.dto.reponse.MeetingPushPullResp;
import com.syrizo.scrm.meeting.dto.request.AddOrEditLiveRequestDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudBaseReqDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudMeetingListReqDto;
import com.syrizo.scrm.meeting.dto.request.BaijiacloudPushUrlReq;
import com.syrizo.scrm.meeting.dto.request.GoodsDetailGetOfficialAuthUrlReq;
import com.syrizo.scrm.meeting.dto.request.JoinMeetingReqDto;
import com.syrizo.scrm.meeting.dto.request.MeetingBindingMobileReq;
import com.syrizo.scrm.meeting.dto.request.MeetingCustomerInfoReq;
import com.syrizo.scrm.meeting.dto.request.MeetingPushPullReq;
import com.syrizo.scrm.meeting.dto.request.PullRoomListReqDto;
import com.syrizo.scrm.meeting.dto.request.UpdateLiveRequestDto;
import com.syrizo.scrm.meeting.service.BaijiacloudApiService;
import com.syrizo.scrm.meeting.service.MeetingPlusService;
import com.syrizo.scrm.meeting.service.MeetingService;
import com.syrizo.scrm.order.enums.OrderStatus;
import com.syrizo.scrm.order.service.GoodsOrderEsService;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import com.syrizo.scrm.service.MeetingUrlService;
import com.syrizo.scrm.wework.corp.service.WeworkCorpService;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Two pairs of injected fields share a type: apiService and baijiacloudApiService, and
 * settingMapper and meetingSettingMapper. Each method picks one of a pair, as noted on the fields.
 */
@Service
public class MeetingPlusServiceImpl implements MeetingPlusService {

    private static final Logger log = LoggerFactory.getLogger(MeetingPlusServiceImpl.class);

    /**
     * Sheet and file names for export. The index into this array is chosen from the send and join
     * filters in the request.
     */
    private static final String[] SHEET_HEAD_TITLES = {"预计通知人数", "实际通知人数", "入会人数", "未入会人数"};
    /**
     * Thirteen header labels for columns 0 to 12. Their order must match the cell indexes export
     * writes for each data row.
     */
    private static final String[] QUALITY_HEAD_TITLES = {"成员", "客户", "备注", "手机号", "通知是否发送", "是否参会", "入会时间", "退出时间", "参会时长", "完课率", "入会次数",
            "转发次数", "渠道"};

    /**
     * Subtracted from the physical row count in importFile. At 0, the header row is counted in
     * totalCount and is also read by the loop.
     */
    private static final int HEADER_ROWS = 0;
    /**
     * Upper bound on physical rows accepted by importFile. The error message repeats this number
     * as literal text, so both must change together.
     */
    private static final int MAX_ROWS = 5000;
    /**
     * Exact text importFile requires in cell A1. Any other text, even with extra spaces, rejects
     * the file.
     */
    private static final String HEADER_FIRST_CELL_STR = "手机号（必填）";

    @Autowired
    private MeetingBjyMapper meetingBjyMapper;

    @Autowired
    private MeetingService meetingService;

    @Autowired
    private WeworkCorpService weworkCorpService;

    /**
     * Used by account init and room-list export. baijiacloudApiService, of the same type, serves
     * room update, student binding and stream lookup.
     */
    @Autowired
    private BaijiacloudApiService apiService;

    /**
     * Used by account init and room pulling. meetingSettingMapper, of the same type, serves room
     * update, phone binding and stream lookup.
     */
    @Autowired
    private MeetingSettingMapper settingMapper;

    @Autowired
    private BaijiacloudApiService baijiacloudApiService;

    @Autowired
    private MeetingSettingMapper meetingSettingMapper;

    @Resource
    private MeetingUrlService meetingUrlService;

    @Autowired
    private MeetingMapper meetingMapper;

    @Autowired
    private MeetingBjyStudentInfoMapper studentInfoMapper;

    @Resource
    private MeetingCustomerParamEncryRelationMapper meetingCustomerParamEncryRelationMapper;
    @Resource
    private CcCustomerNumService ccCustomerNumService;
    @Resource
    private CcCustomerInfoService ccCustomerInfoService;

    @Resource
    private MeetingCustomerOrderRelationMapper meetingCustomerOrderRelationMapper;
    @Resource
    private GoodsOrderEsService goodsOrderEsService;

    @Resource
    private ShopOrderMapper shopOrderMapper;

    @Resource
    private BusinessCustomerMapper businessCustomerMapper;

    @Resource
    private MeetingUrlCommonService meetingUrlCommonService;

    @Resource
    private MeetingCacheService meetingCacheService;

    /**
     * Path segment placed after the domain in getMeetingUrl, read from the property
     * baijiacloud.quickenter.url.
     */
    @Value("${baijiacloud.quickenter.url}")
    private String quickEnterUrl;

    /**
     * Path segment placed after the domain in getPrivateMeeingUrl, read from the property
     * baijiacloud.private.meeting.url.
     */
    @Value("${baijiacloud.private.meeting.url}")
    private String privateEnterUrl;

    /**
     * Returns one page of stored rooms for the caller's biz and corp, optionally filtered by
     * title. It writes the total and page counts back into the request's page object for the
     * caller to read.
     */
    @Override
    public List<BaijiacloudMeetingRespDto> getBjyMeetingList(BaijiacloudMeetingListReqDto reqDto) {
        log.info("getBjyMeetingList: reqDto: {}", reqDto);
        CurrentUserInfo userInfo = baseValidate();
        log.info("getBjyMeetingList: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());
        // Runs after the user check. The query's offset and page size come from the validated page
        // object.
        reqDto.validate();
        List<MeetingBjy> meetingBjyList = meetingBjyMapper.getBjyMeetingList(userInfo.getBizId(), userInfo.getCorpId(), reqDto.getTitle(), reqDto.getPageDto().getOffset(), reqDto.getPageDto().getPageSize());
        log.info("getBjyMeetingList: meetingBjyList: {}", meetingBjyList);
        // On an empty page the count query is skipped. The page object then keeps whatever count
        // it already had.
        if (CollectionUtils.isEmpty(meetingBjyList)) {
            return Collections.emptyList();
        }
        // The count uses the same biz, corp and title filter without paging, giving the total
        // across all pages. Example: 45 matching rows with page size 20 give count 45 and
        // curPageCount 5 on the third page.
        int count = meetingBjyMapper.getBjyMeetingListCount(userInfo.getBizId(), userInfo.getCorpId(), reqDto.getTitle());
        reqDto.getPageDto().setCount(count);
        reqDto.getPageDto().setCurPageCount(meetingBjyList.size());
        return meetingBjyList.stream().map(this::convertBaijiaCloudMeeting).collect(Collectors.toList());
    }

    /**
     * 校验当前登录用户信息
     */
    private CurrentUserInfo baseValidate() {
        // The checks run in this order so a null user fails before its getters are called. Each
        // failure throws IllegalArgumentException carrying the given message, as Guava
        // Preconditions does.
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

    /**
     * Copies the display fields of a stored room one to one. Nothing is converted or defaulted, so
     * nulls pass straight through.
     */
    private BaijiacloudMeetingRespDto convertBaijiaCloudMeeting(MeetingBjy meetingBjy) {
        BaijiacloudMeetingRespDto respDto = new BaijiacloudMeetingRespDto();
        respDto.setId(meetingBjy.getId());
        respDto.setRoomId(meetingBjy.getRoomId());
        respDto.setTitle(meetingBjy.getTitle());
        respDto.setStartTime(meetingBjy.getStartTime());
        respDto.setEndTime(meetingBjy.getEndTime());
        respDto.setCreateTime(meetingBjy.getCreateTime());
        respDto.setIsLongTerm(meetingBjy.getIsLongTerm());
        respDto.setIsPrivate(meetingBjy.getIsPrivate());
        respDto.setIsPushLive(meetingBjy.getIsPushLive());
        respDto.setTemplateType(meetingBjy.getTemplateType());
        return respDto;
    }

    /**
     * Builds an .xls of join details for the filter in dto and streams it to response as an
     * attachment. Nothing is returned, and write errors are only logged.
     */
    @Override
    public void export(JoinMeetingReqDto dto, HttpServletResponse response) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("export QualityCheck,params:{}, operatorId:{}, corpId:{}", dto, currentUser.getId(), currentUser.getCorpId());
        dto.validate();
        // The index picks the sheet and file name. sendStatus null gives 0; sendStatus 1 with
        // joinStatus null, 1 or 0 gives 1, 2 or 3. Any other combination, such as sendStatus 0,
        // keeps 0.
        int index = 0;
        if (dto.getSendStatus() == null) {
            index = 0;
        } else if (dto.getSendStatus() == 1 && dto.getJoinStatus() == null) {
            index = 1;
        } else if (dto.getSendStatus() == 1 && dto.getJoinStatus() == 1) {
            index = 2;
        } else if (dto.getSendStatus() == 1 && dto.getJoinStatus() == 0) {
            index = 3;
        }
        String fileName = "会议" + SHEET_HEAD_TITLES[index] + ".xls";

        // 生成一个工作簿
        HSSFWorkbook workbook = new HSSFWorkbook();
        // 创建表
        HSSFSheet sheet = workbook.createSheet(SHEET_HEAD_TITLES[index]);
        // 创建数据表头
        HSSFRow row = sheet.createRow(0);
        row.setZeroHeight(false);
        // Row height is in twentieths of a point, so 360 gives an 18-point header row.
        row.setHeight((short) (360));
        HSSFCellStyle headerCellStyle = workbook.createCellStyle();

        headerCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short) 12);
        headerCellStyle.setFont(headerFont);
        for (int j = 0; j < QUALITY_HEAD_TITLES.length; j++) {
            // Column width is in 1/256 of a character, so 20 * 320 = 6400 is about 25 characters
            // per column.
            sheet.setColumnWidth(j, 20 * 320);
            HSSFCell cell = row.createCell(j);
            cell.setCellStyle(headerCellStyle);
            HSSFRichTextString text = new HSSFRichTextString(QUALITY_HEAD_TITLES[j]);
            cell.setCellValue(text);
        }
        log.info("export meeting param dto : {}", dto);
        // Details come from meetingService using the same dto. An empty result still produces a
        // file containing only the header row.
        List<JoinMeetingRespDto> meetingRespDtos = meetingService.joinMeetingDetail(dto);
        if (CollectionUtils.isNotEmpty(meetingRespDtos)) {
            // Data starts at row 1, under the header. rowNum rises once per record, so rows stay
            // contiguous.
            int rowNum = 1;
            for (JoinMeetingRespDto respDto : meetingRespDtos) {
                HSSFRow ssRow = sheet.createRow(rowNum);
                ssRow.createCell(0).setCellValue(respDto.getMemberNickname());
                String customerNickName = respDto.getCustomerNickname() == null ? "" : respDto.getCustomerNickname();
                ssRow.createCell(1).setCellValue(customerNickName);
                String corpName = respDto.getCustomerCorpName() == null ? "" : respDto.getCustomerCorpName();
                ssRow.createCell(2).setCellValue(corpName);
                String customerMobile = respDto.getCustomerPhone() == null ? "" : respDto.getCustomerPhone();
                ssRow.createCell(3).setCellValue(customerMobile);
                if (Objects.nonNull(respDto.getSendStatus())) {
                    String status = respDto.getSendStatus() == 1 ? "已发送" : "未发送";
                    ssRow.createCell(4).setCellValue(status);
                } else {
                    ssRow.createCell(4).setCellValue("");
                }
                String joinStatus = respDto.getJoinStatus() == 1 ? "是" : "否";
                ssRow.createCell(5).setCellValue(joinStatus);
                // For join time, quit time, duration and join count, customer values win over
                // member values. When both are missing the cell is an empty string.
                if (Objects.nonNull(respDto.getCustomerJoinTime())) {
                    ssRow.createCell(6).setCellValue(DateUtil.dateToDateString(respDto.getCustomerJoinTime()));
                } else if (Objects.nonNull(respDto.getMemberJoinTime())) {
                    ssRow.createCell(6).setCellValue(DateUtil.dateToDateString(respDto.getMemberJoinTime()));
                } else {
                    ssRow.createCell(6).setCellValue("");
                }
                if (Objects.nonNull(respDto.getCustomerQuitTime())) {
                    ssRow.createCell(7).setCellValue(DateUtil.dateToDateString(respDto.getCustomerQuitTime()));
                } else if (Objects.nonNull(respDto.getMemberQuitTime())) {
                    ssRow.createCell(7).setCellValue(DateUtil.dateToDateString(respDto.getMemberQuitTime()));
                } else {
                    ssRow.createCell(7).setCellValue("");
                }
                if (Objects.nonNull(respDto.getCustomerDuration())) {
                    // Converts seconds to minutes, rounding up only when the remainder is over 30.
                    // 150 s is 2 remainder 30, giving 2 minutes; 151 s gives 3.
                    int min = respDto.getCustomerDuration() / 60;
                    if (respDto.getCustomerDuration() % 60 > 30) {
                        min++;
                    }
                    ssRow.createCell(8).setCellValue(min);
                } else if (Objects.nonNull(respDto.getMemberDuration())) {
                    int min = respDto.getMemberDuration() / 60;
                    if (respDto.getMemberDuration() % 60 > 30) {
                        min++;
                    }
                    ssRow.createCell(8).setCellValue(min);
                } else {
                    ssRow.createCell(8).setCellValue("");
                }

                String completePercent = respDto.getCompletePercent();
                if (StringUtils.isNotBlank(completePercent)) {
                    // completePercent is read as a fraction and shown as a percent with at most
                    // two decimals, using float arithmetic. Example: "0.5" becomes 5000, then
                    // 50.0, then "50.0%". Non-numeric text throws NumberFormatException out of
                    // export.
                    float percent = (float) Math.round(Float.parseFloat(completePercent) * 10000) / 100;
                    String comPer = percent + "%";
                    log.info("createCell percent: {}", comPer);
                    ssRow.createCell(9).setCellValue(comPer);
                } else {
                    ssRow.createCell(9).setCellValue("");
                }
                if (Objects.nonNull(respDto.getCustomerCount())) {
                    ssRow.createCell(10).setCellValue(respDto.getCustomerCount());
                } else if (Objects.nonNull(respDto.getMemberCount())) {
                    ssRow.createCell(10).setCellValue(respDto.getMemberCount());
                } else {
                    ssRow.createCell(10).setCellValue("");
                }
                if (Objects.nonNull(respDto.getForwardCount())) {
                    ssRow.createCell(11).setCellValue(respDto.getForwardCount());
                } else {
                    ssRow.createCell(11).setCellValue("");
                }
                String sourceDesc = respDto.getCustomerSourceDesc() == null ? "" : respDto.getCustomerSourceDesc();
                ssRow.createCell(12).setCellValue(sourceDesc);
                rowNum++;
            }
        } else {
            log.info("export meeting detail is null");
        }

        log.info("export meeting detail excel");

        // 设置响应编码并写出文件
        try {
            // Headers, including the URL-encoded UTF-8 file name, must be set before the body.
            // flushBuffer commits them, then the workbook is written to the output stream.
            response.setCharacterEncoding("UTF-8");
            // 设置响应头
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            response.setHeader("content-Type", "application/vnd.ms-excel");
            response.flushBuffer();
            workbook.write(response.getOutputStream());
        } catch (IOException e) {
            // The IOException is logged and not rethrown, so the caller of export sees no
            // exception.
            log.error("打开Excel失败", e);
        }
    }

    /**
     * Initializes the remote account with the given credentials. It then imports the remote room
     * list for every stored setting with the same partner id.
     */
    @Override
    public void initScrmAccount(BaijiacloudBaseReqDto reqDto) {
        apiService.initScrmAccount(reqDto);
        log.info("initScrmAccount load room list");
        List<MeetingSetting> settings = settingMapper.getSettingByPartnerId(reqDto.getPartnerId());
        if (CollectionUtils.isNotEmpty(settings)) {
            for (MeetingSetting setting : settings) {
                // Null page and limit are passed to exportRoomList unchanged; how they are treated
                // is decided there.
                loadRoomList(reqDto, setting, null, null);
            }
        }
    }

    /**
     * Reads the setting for every corp id from weworkCorpService. When a setting has a non-blank
     * bjyId, it initializes the remote account with that setting's id, key and domain. Corps
     * without a setting are skipped, and unlike initScrmAccount no rooms are imported.
     */
    @Override
    public void initAllCorps() {
        List<String> corpIds = weworkCorpService.getCorpIds();
        for (String corpId : corpIds) {
            MeetingSetting setting = settingMapper.getSettingByCorpId(corpId);
            if (setting != null) {
                log.info("initAllCorps corpId: {}, bjyId: {}", corpId, setting.getBjyId());
                if (StringUtils.isNotBlank(setting.getBjyId())) {
                    BaijiacloudBaseReqDto reqDto = new BaijiacloudBaseReqDto();
                    reqDto.setPartnerId(setting.getBjyId());
                    reqDto.setPartnerKey(setting.getBjyKey());
                    reqDto.setPrivateDomain(setting.getDominSite());
                    apiService.initScrmAccount(reqDto);
                }
            }
        }
    }

    /**
     * Imports one page of remote rooms for a corp. A blank corp id, or a corp with no setting,
     * returns without any remote call.
     */
    @Override
    public void pullRoomList(PullRoomListReqDto pullRoomListReqDto) {
        String corpId = pullRoomListReqDto.getCorpId();
        log.info("pullRoomList corpId: {}", corpId);
        if (StringUtils.isBlank(corpId)) {
            return;
        }
        MeetingSetting setting = settingMapper.getSettingByCorpId(corpId);
        if (setting != null) {
            BaijiacloudBaseReqDto reqDto = new BaijiacloudBaseReqDto();
            reqDto.setPartnerId(setting.getBjyId());
            reqDto.setPartnerKey(setting.getBjyKey());
            reqDto.setPrivateDomain(setting.getDominSite());
            loadRoomList(reqDto, setting, pullRoomListReqDto.getPage(), pullRoomListReqDto.getLimit());
        }
    }

    /**
     * Changes a meeting's room privacy in order: remote room, local rows, student bindings, join
     * links, then cache. The rollback covers only this method's database writes.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateRoomInfo(UpdateLiveRequestDto reqDto) {
        CurrentUserInfo userInfo = baseValidate();
        log.info("updateRoomInfo, params:{}, corpId:{}, operatorId:{}", reqDto, userInfo.getCorpId(), userInfo.getId());
        MeetingSetting meetingSetting = meetingSettingMapper.getSettingByCorpId(userInfo.getCorpId());
        // All four setting checks run before any lookup. A corp without full credentials gets
        // IllegalArgumentException and nothing changes.
        Preconditions.checkArgument(Objects.nonNull(meetingSetting), "未设置百家云会议配置信息");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getDominSite()), "专属域名为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getBjyId()), "开发者Partner_ID为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getBjyKey()), "开发者Partner_Key为空");

        Meeting meeting = meetingMapper.queryById(userInfo.getBizId(), userInfo.getCorpId(), reqDto.getMeetingId());
        // A missing meeting or a blank room id returns silently, with no error to the caller.
        if (Objects.isNull(meeting)) {
            log.info("updateRoomInfo, 查询不到会议:{}", reqDto.getMeetingId());
            return;
        }
        String roomId = meeting.getRoomId();
        if (StringUtils.isBlank(roomId)) {
            log.info("updateRoomInfo, roomId 为空");
            return;
        }
        AddOrEditLiveRequestDto requestDto = new AddOrEditLiveRequestDto();
        requestDto.setPrivateDomain(meetingSetting.getDominSite());
        requestDto.setPartnerId(meetingSetting.getBjyId());
        requestDto.setPartnerKey(meetingSetting.getBjyKey());
        // Request values map to the remote code: 1 sends 6, 2 sends 3, and anything else sends 0.
        // The untranslated request value is what gets stored locally afterwards.
        if (reqDto.getIsPrivate() == 1) {
            requestDto.setIsPrivate(6);
        } else if (reqDto.getIsPrivate() == 2) {
            requestDto.setIsPrivate(3);
        } else {
            requestDto.setIsPrivate(0);
        }
        // The remote update runs before any local write, so a failure here leaves the database
        // unchanged. BusinessException passes through as is; any other exception is logged and
        // rethrown as a generic BusinessException.
        try {
            baijiacloudApiService.updateRoomInfo(requestDto, roomId);
        } catch (BusinessException e) {
            throw e;
        } catch (Exception ex) {
            log.error("更新会议教室信息异常:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "更新会议教室信息失败，请稍后重试");
        }
        meetingBjyMapper.updatePrivateSetting(reqDto.getIsPrivate(), roomId, userInfo.getCorpId());
        meetingMapper.updatePrivate(meeting.getId(), reqDto.getIsPrivate());
        BaijiacloudBaseReqDto baseReqDto = new BaijiacloudBaseReqDto();
        baseReqDto.setPartnerId(meetingSetting.getBjyId());
        baseReqDto.setPartnerKey(meetingSetting.getBjyKey());
        baseReqDto.setPrivateDomain(meetingSetting.getDominSite());

        // 解除已经绑定的学员
        List<MeetingBjyStudentInfo> infoList = studentInfoMapper.queryStudentList(roomId, userInfo.getBizId());
        // Every student stored for this room and biz is unbound remotely in one batch, whatever
        // the new mode. A failure aborts with a BusinessException.
        if (CollectionUtils.isNotEmpty(infoList)) {
            List<String> uids = infoList.stream().map(student -> student.getBjyUserId()).collect(Collectors.toList());
            log.info("updateRoomInfo remove uids : {}", uids);
            try {
                baijiacloudApiService.removeClassBindStudentBatch(baseReqDto, roomId, uids);
                log.info("updateRoomInfo removeClassBindStudentBatch success");
            } catch (Exception ex) {
                log.error("教室解除绑定学员失败异常:", ex);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "教室解除绑定学员失败，请稍后重试");
            }
        }

        // 绑定当前学员
        if (reqDto.getIsPrivate() == 2) {
            // Only mode 2 rebinds, binding exactly the request's student user ids. Modes 1 and 0
            // get no rebinding.
            List<String> studentUserIds = reqDto.getStudentUserIds();
                 try {
                baijiacloudApiService.classBindStudentBatch(baseReqDto, roomId, studentUserIds);
                log.info("updateRoomInfo classBindStudentBatch success");
            } catch (Exception ex) {
                log.error("教室绑定学员异常:", ex);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "教室绑定学员失败，请稍后重试");
            }
        }

        // The stored link serves as the search text when the meeting's text fields are rewritten
        // below.
        String oldMeeingUrl = meeting.getMeetingUrl();
        String studentCode = meeting.getStudentCode();
        String newMeetingUrl;
        // Modes 1 and 2 link by room id through privateEnterUrl; other modes link by student code
        // through quickEnterUrl.
        if (reqDto.getIsPrivate() == 1 || reqDto.getIsPrivate() == 2) {
            newMeetingUrl = getPrivateMeeingUrl(meetingSetting.getDominSite(), roomId);
        } else {
            newMeetingUrl = getMeetingUrl(meetingSetting.getDominSite(), studentCode);
        }

        String originMeetingUrl ="";
        // With live delivery on, the new link comes from getMeetingAuthUrl, which is given the
        // stored meetingUrl rather than the one built above. If the mode changed, originMeetingUrl
        // becomes the plain entry link for the new mode and is passed to updateMeeingInfo.
        // Otherwise it stays empty.
        if (YnEnum.YES.getValue().equals(meeting.getLiveDeliverySwitch())) {
            if (!meeting.getIsPrivate().equals(reqDto.getIsPrivate())) {
                // 变更的时候需要把老链接处理
                if (reqDto.getIsPrivate() == 1 || reqDto.getIsPrivate() == 2) {
                    originMeetingUrl = meetingUrlCommonService.buildPrepareUrl(roomId);
                } else {
                    originMeetingUrl = meetingUrlCommonService.buildQuickEnterUrl(studentCode);
                }
            }
            // 变更新Url
            newMeetingUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null, meeting.getNum(), null, false,
                    meeting.getRoomId(), meeting.getMeetingUrl(), meeting.getLiveDeliveryAuthMode());
        }

        log.info("updateRoomInfo, oldMeeingUrl: {},  newMeetingUrl: {}", oldMeeingUrl, newMeetingUrl);
        String meetingInfo = meeting.getMeetingInfo();
        String meetingParam = meeting.getParams();
        String meetingInviteContent = meeting.getInviteContent();
        // Text is rewritten only when the old link is non-blank and appears in meetingInfo. Params
        // and invite content are checked separately, but neither is saved unless meetingInfo
        // matched.
        if (StringUtils.isNotBlank(oldMeeingUrl) && meetingInfo.contains(oldMeeingUrl)) {
            meetingInfo = meetingInfo.replace(oldMeeingUrl, newMeetingUrl);
            log.info("updateRoomInfo, meetingInfo: {}", meetingInfo);
            if (meetingParam.contains(oldMeeingUrl)) {
                meetingParam = meetingParam.replace(oldMeeingUrl, newMeetingUrl);
            }
            if (meetingInviteContent.contains(oldMeeingUrl)) {
                meetingInviteContent = meetingInviteContent.replace(oldMeeingUrl, newMeetingUrl);
            }
            meetingMapper.updateMeeingInfo(meetingInfo, meetingParam, meetingInviteContent, newMeetingUrl, userInfo.getCorpId(), reqDto.getMeetingId(), originMeetingUrl);
        }
        // 修改缓存private值
        if(meeting.getLiveDeliverySwitch().equals(NumberUtils.INTEGER_ONE)) {
            // The cache gets the new privacy value only when the live delivery switch is 1. The
            // cached object is the meeting as loaded, with only isPrivate changed.
            meeting.setIsPrivate(reqDto.getIsPrivate());
            meetingCacheService.setMeetingCache(meeting);
        }
    }

    /**
     * Adds a trailing slash to the domain if it lacks one, then appends quickEnterUrl, the code
     * query and the literal text ${customstr}, which Java leaves unexpanded. Example: domain
     * "host" and code "S1" give "host/" + quickEnterUrl + "?code=S1${customstr}".
     */
    private String getMeetingUrl(String privateDomain, String studentCode) {
        if (!privateDomain.endsWith("/")) {
            privateDomain = privateDomain + "/";
        }
        return privateDomain + quickEnterUrl + "?code=" + studentCode + "${customstr}";
    }

    /**
     * Same shape as getMeetingUrl but keyed by room id with privateEnterUrl. Example: "host" and
     * room "R9" give "host/" + privateEnterUrl + "?room_id=R9${customstr}".
     */
    private String getPrivateMeeingUrl(String privateDomain, String roomId) {
        if (!privateDomain.endsWith("/")) {
            privateDomain = privateDomain + "/";
        }
        return privateDomain + privateEnterUrl + "?room_id=" + roomId + "${customstr}";
    }

    /**
     * Fetches remote rooms with the given credentials and paging. Rooms not yet stored for the
     * setting's biz and corp are collected and inserted in one batch.
     */
    private void loadRoomList(BaijiacloudBaseReqDto reqDto, MeetingSetting setting, Integer page, Integer limit) {
        log.info("loadRoomList reqDto: {}, setting: {}, page: {}, size: {} " , reqDto, setting, page, limit);
        List<BaijiacloudRoomListResp> respList = apiService.exportRoomList(reqDto, page, limit);
        log.info("loadRoomList respList size: {}, respList: {} ", respList.size(), respList);
        if (CollectionUtils.isNotEmpty(respList)) {
            List<MeetingBjyInfo> addList = Lists.newArrayList();
            for (BaijiacloudRoomListResp resp : respList) {
                MeetingBjy meetingBjy = meetingBjyMapper.getBjyMeeting(resp.getRoomId(), setting.getBizId(), setting.getCorpId());
                if (meetingBjy == null) {
                    MeetingBjyInfo bjyInfo = getMeetingInfo(resp, setting);
                    addList.add(bjyInfo);
                } else {
                    log.info("loadRoomList roomId is exist  roomId: {}", resp.getRoomId());
                }
            }
            // The insert is skipped when every fetched room already exists, so re-running an
            // import adds nothing for those rooms.
            if (addList.size() > 0) {
                meetingBjyMapper.addBjyMeeting(addList);
                log.info("loadRoomList, add meetingList: {}", addList);
            }
        }
    }

    /**
     * Converts one remote room into an insert row. Remote times arrive as strings counting seconds
     * and are multiplied by 1000 for Date, so "60" becomes 60000 ms. Non-numeric type, size or
     * time text throws NumberFormatException, which ends the whole import.
     */
    private MeetingBjyInfo getMeetingInfo(BaijiacloudRoomListResp resp, MeetingSetting setting) {
        MeetingBjyInfo bjyInfo = new MeetingBjyInfo();
        bjyInfo.setRoomId(resp.getRoomId());
        bjyInfo.setTitle(resp.getTitle());
        bjyInfo.setType(Integer.valueOf(resp.getType()));
        bjyInfo.setMaxUsers(Integer.valueOf(resp.getMaxUsers()));
        bjyInfo.setTeacherCode(resp.getTeacherCode());
        bjyInfo.setAdminCode(resp.getAdminCode());
        bjyInfo.setStudentCode(resp.getStudentCode());
        long startTime = Long.parseLong(resp.getStartTime()) * 1000L;
        bjyInfo.setStartTime(new Date(startTime));
        long endTime = Long.parseLong(resp.getEndTime()) * 1000L;
        bjyInfo.setEndTime(new Date(endTime));
        long createTime = Long.parseLong(resp.getCreateTime()) * 1000L;
        bjyInfo.setCreateTime(new Date(createTime));
        // Ownership and credentials come from the setting, tying the row to that biz and corp.
        bjyInfo.setCorpId(setting.getCorpId());
        bjyInfo.setBizId(setting.getBizId());
        bjyInfo.setBjyId(setting.getBjyId());
        bjyInfo.setBjyKey(setting.getBjyKey());
        // Set to fixed values on every imported row.
        bjyInfo.setCreateType(2);
        bjyInfo.setIsLongTerm(0);
        if (resp.getIsPrivate() != null){
            bjyInfo.setIsPrivate(Integer.valueOf(resp.getIsPrivate()));
        }
        if (resp.getIsPushLive() != null) {
            bjyInfo.setIsPushLive(Integer.valueOf(resp.getIsPushLive()));
        }
        // Template name "video" sets 1, and any other non-empty name sets 0. A null or empty name
        // leaves the field unset.
        if (StringUtils.isNotEmpty(resp.getTemplateName())) {
            if (resp.getTemplateName().equals("video")) {
                bjyInfo.setTemplateType(1);
            } else {
                bjyInfo.setTemplateType(0);
            }
        }
        return bjyInfo;
    }

    /**
     * Reads phone numbers from column A of an uploaded spreadsheet. Returns the total row count,
     * the valid count and the deduplicated valid phones. Error notes go into column C of the
     * in-memory workbook only, which this method never writes out.
     */
    @Override
    public MeetingImportFileResp importFile(InputStream inp) {
        MeetingImportFileResp importResultDto = new MeetingImportFileResp();
        try {
            Workbook workbook = create(inp);
            int numberOfSheets = workbook.getNumberOfSheets();
            // The file must contain exactly one sheet.
            if (numberOfSheets != 1) {
                log.warn("excel文件sheet页数为:{}", numberOfSheets);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "excel文件中sheet页数不为1");
            }
            Sheet sheet = workbook.getSheetAt(0);
            // getPhysicalNumberOfRows counts only rows that exist, so empty rows in between are
            // not counted. With HEADER_ROWS at 0 the header is part of this count, so the limit
            // includes it.
            int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
            if (physicalNumberOfRows - HEADER_ROWS > MAX_ROWS) {
                log.warn("excel文件中数据总行数为:{}", physicalNumberOfRows - HEADER_ROWS);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "单次最多导入5000条");
            }

            // A missing header row or first cell, or a non-text first cell, throws a non-business
            // exception. That ends in the generic format error at the end of the method.
            Row headerRow = sheet.getRow(0);
            Cell firstCell = headerRow.getCell(NumberUtils.INTEGER_ZERO);
            String firstCellStr = firstCell.getStringCellValue();
            log.info("importFile firstCellStr: {}", firstCellStr);
            if (!HEADER_FIRST_CELL_STR.equals(firstCellStr)) {
                log.warn("标题行第一列标题为:{}", firstCellStr);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头第一列不为【手机号（必填）】");
            }
            int totalCount = physicalNumberOfRows - HEADER_ROWS;

            List<String> mobiles = Lists.newArrayList();
            int invalidateCount = 0;
            int i = 0;
            // dataStartRow starts at HEADER_ROWS - 1 and is pre-incremented, so the first row read
            // is row 0. From there, totalCount rows are examined.
            int dataStartRow = HEADER_ROWS - 1;
            while (i < totalCount) {
                // Null rows are skipped without counting. The loop runs until totalCount existing
                // rows have been seen, which the physical row count guarantees.
                Row row = sheet.getRow(++dataStartRow);
                if (Objects.isNull(row)) {
                    continue;
                }

                Cell cell = row.getCell(NumberUtils.INTEGER_ZERO);
                if (Objects.isNull(cell)) {
                    row.createCell(2).setCellValue("手机号未填写");
                    invalidateCount++;
                    i++;
                    continue;
                }
                // Forcing the cell type to string lets numeric phone cells be read as text.
                cell.setCellType(CellType.STRING);
                String mobile = cell.getStringCellValue();
                if (StringUtils.isBlank(mobile)) {
                    row.createCell(2).setCellValue("手机号未填写");
                    invalidateCount++;
                    i++;
                    continue;
                }
                // Each examined row counts once. A bad format, or a repeat of an earlier valid
                // phone, adds to invalidateCount; a first valid occurrence joins mobiles. Example:
                // rows A, A, bad give total 3, invalid 2, efficient 1.
                if (!MobileUtils.isPhone(mobile)) {
                    row.createCell(2).setCellValue("手机号格式不正确");
                    invalidateCount++;
                }else if (mobiles.contains(mobile)) {
                    invalidateCount++;
                    row.createCell(2).setCellValue("手机号重复");
                } else {
                    mobiles.add(mobile);
                }
                i++;
            }
            // Every examined row is either counted invalid or added to mobiles, so this equals
            // mobiles.size().
            Integer efficentCount = totalCount - invalidateCount;
            importResultDto.setTotalCount(totalCount);
            importResultDto.setEfficientCount(efficentCount);
            importResultDto.setMobileList(mobiles);
            return importResultDto;
        } catch (Exception e) {
            // A BusinessException from the checks is rethrown with PARAM_ERROR and the same
            // message. Every other exception is dropped and replaced by the generic format error
            // below.
            if (e instanceof BusinessException) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, e.getMessage());
            }
        }
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导入文件格式不正确");
    }

    /**
     * WorkbookFactory peeks at the first bytes to detect the file format. A stream without mark
     * support is wrapped in an 8-byte PushbackInputStream so those bytes can be pushed back.
     */
    private static Workbook create(InputStream inp) throws IOException {
        if (!inp.markSupported()) {
            inp = new PushbackInputStream(inp, 8);
        }
        return WorkbookFactory.create(inp);
    }

    /**
     * Returns remote student user ids for phones. Phones already stored reuse their stored user
     * id; the rest are created remotely in one batch and their new ids are appended.
     */
    @Override
    public List<MeetingBindingMobileResp> bindingMobile(MeetingBindingMobileReq req) {
        CurrentUserInfo userInfo = baseValidate();
        log.info("bindingMobile, params:{}, corpId:{}, operatorId:{}", req, userInfo.getCorpId(), userInfo.getId());
        // The strict less-than allows at most 299 phones per call.
        Preconditions.checkArgument(req.getMobiles().size() < 300, "单次创建用户不能超过300个");
        MeetingSetting meetingSetting = meetingSettingMapper.getSettingByCorpId(userInfo.getCorpId());
        BaijiacloudBaseReqDto baseReqDto = new BaijiacloudBaseReqDto();
        baseReqDto.setPartnerId(meetingSetting.getBjyId());
        baseReqDto.setPartnerKey(meetingSetting.getBjyKey());
        baseReqDto.setPrivateDomain(meetingSetting.getDominSite());
        List<MeetingBindingMobileResp> mobileResps = Lists.newArrayList();
        List<String> needBindMobiles = Lists.newArrayList();
        // queryAllMobiles takes no biz or corp argument, so matching runs against every row it
        // returns.
        List<MeetingBjyStudentInfo> bindedInfos = studentInfoMapper.queryAllMobiles();
        if (CollectionUtils.isNotEmpty(bindedInfos)) {
            // The first stored match wins. A stored phone repeated in the request yields one
            // response per occurrence, while unstored phones are deduplicated. Example: [A, B, B]
            // with A stored gives one response for A and needBind [B].
            for (String mobile: req.getMobiles()) {
                boolean binded = false;
                for (MeetingBjyStudentInfo studentInfo: bindedInfos) {
                    if (mobile.equals(studentInfo.getMobile())) {
                        MeetingBindingMobileResp resp = new MeetingBindingMobileResp();
                        resp.setUserId(studentInfo.getBjyUserId());
                        resp.setMobile(studentInfo.getMobile());
                        mobileResps.add(resp);
                        binded = true;
                        break;
                    }
                }
                if (!binded && !needBindMobiles.contains(mobile)) {
                    needBindMobiles.add(mobile);
                }
            }
        } else {
            // With no stored rows at all, the request list is used as given, without
            // deduplication.
            needBindMobiles = req.getMobiles();
        }
        log.info("bindingMobile needBind mobiles: {}", needBindMobiles);
        List<BaijiacloudBatchUserResp> resps = null;
        // A failed remote batch is logged and thrown on, so no answer leaves out the new mobiles.
        try {
            // The batch call runs even when needBindMobiles is empty.
            resps = baijiacloudApiService.batchAddStudentUser(baseReqDto, needBindMobiles);
        } catch (Exception e) {
            log.error("error: ", e);
            throw e;
        }
        // Results are appended after the reused entries, so the output lists reused phones first,
        // then new ones.
        if (CollectionUtils.isNotEmpty(resps)) {
            resps.forEach(a -> {
                MeetingBindingMobileResp resp = new MeetingBindingMobileResp();
                resp.setUserId(a.getId());
                resp.setMobile(a.getPhoneNumber());
                mobileResps.add(resp);
            });
        }
        return mobileResps;
    }

    /**
     * Resolves an encrypted customer string to a customer's name and phone, using the stored
     * relation row and the customer center. An empty response is returned in every case where no
     * lookup can be made.
     */
    @Override
    public MeetingCustomerInfoResp meetingCustomerInfo(MeetingCustomerInfoReq req) {
        log.info("meetingCustomerInfo req:{}",req);
        req.validate();
        MeetingCustomerInfoResp resp=new MeetingCustomerInfoResp();
        if(StringUtils.isBlank(req.getCustomerStr())){
            return resp;
        }

        MeetingCustomerParamEncryRelation select = new MeetingCustomerParamEncryRelation();
        select.setEncryNum(req.getCustomerStr());
        // The relation row is matched by encryNum equal to customerStr.
        MeetingCustomerParamEncryRelation relation = meetingCustomerParamEncryRelationMapper.selectOne(select);
        log.info("meetingCustomerInfo relation:{}",relation);
        if(relation == null){
            return resp;
        }
        // Ends early when appId and openId are both blank or both "-1". A single "-1" still
        // proceeds.
        if(StringUtils.isAllBlank(relation.getAppId(),relation.getOpenId())
                || ("-1".equals(relation.getAppId()) && "-1".equals(relation.getOpenId()))){
            return resp;
        }
        String unionId = relation.getUnionId();
        String customerNum = null;
        // Official-account mode uses the fans lookup. Any other authMode, including null, uses the
        // mini-program lookup.
        if(MeetingLiveDeliveryAuthMode.OFFICIAL_ACCOUNT.getValue().equals(req.getAuthMode())){
            // 公众号授权
            customerNum = ccCustomerNumService.getCustomerNumByOfficialFans(relation.getBizId(), relation.getAppId(), relation.getOpenId(), unionId);
        }else{
            // 小程序授权
            customerNum = ccCustomerNumService.getCustomerNumByMiniProgram(relation.getBizId(), relation.getAppId(), relation.getOpenId(), unionId);
        }
        //获取客户详情
        CustomerDetailResp customerDetail = ccCustomerInfoService.queryCustomerDetail(relation.getBizId(),customerNum);
        resp.setName(customerDetail.getName());
        // mobile1 is preferred; mobile2 is used when mobile1 is blank.
        resp.setMobile(StringUtils.isNotBlank(customerDetail.getMobile1()) ? customerDetail.getMobile1() : customerDetail.getMobile2());
        return resp;
    }

    /**
     * Marks meeting orders still waiting for payment as failed, first in the search index and then
     * in the shop order table.
     */
    @Override
    public void meetingOrderPayTimeout() {
        Date now = new Date();
        // 1000 * 60 * 31 = 1,860,000 ms, so start is 31 minutes before now. Which orders qualify
        // relative to it is decided by queryWaitPayByTime.
        long startTime = now.getTime() - 1000 * 60 * 31L;
        Date start = new Date(startTime);
        List<String> waitPayOrderIds = meetingCustomerOrderRelationMapper.queryWaitPayByTime(start, OrderStatus.WAIT_PAY.getStatus());
        log.info("meetingOrderPayTimeout start:{} now:{} waitPayOrderIds:{}", start, now, waitPayOrderIds);
        if (CollectionUtils.isEmpty(waitPayOrderIds)) {
            return;
        }
        // Tries the index update up to three times, stopping at the first attempt that returns
        // true. A third false simply falls through.
        for (int retry = 3; retry > 0; --retry) {
            boolean flag = goodsOrderEsService.batchUpdateStatusByOrderIds(waitPayOrderIds, OrderStatus.FAIL.getStatus());
            if (flag) {
                break;
            }
        }
        // The table update runs whether or not the index update succeeded.
        shopOrderMapper.batchUpdateStatusByOrderIds(waitPayOrderIds, OrderStatus.FAIL.getStatus());

    }

    /**
     * Returns stream addresses for the caller's meeting: a push entry of type 1 with an expiry,
     * and a pull entry of type 2 with RTMP and M3U8 addresses. Each is added only when the remote
     * reply is non-null, so the list holds zero to two entries, push first.
     */
    @Override
    public List<MeetingPushPullResp> queryMeeingStream(MeetingPushPullReq req) {
        CurrentUserInfo userInfo = baseValidate();
        log.info("queryMeeingStream, params:{}, corpId:{}, operatorId:{}", req, userInfo.getCorpId(), userInfo.getId());
        // The lookup is scoped by the caller's biz and corp, so another corp's meeting id finds
        // nothing and raises the error below.
        Meeting meeting = meetingMapper.queryById(userInfo.getBizId(), userInfo.getCorpId(), req.getId());
        if (meeting == null) {
            log.info("queryMeeingStream meetingNum: {}, bizID: {}", req.getId(), userInfo.getBizId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未查询到对应的直播");
        }
        MeetingSetting meetingSetting = meetingSettingMapper.getSettingByCorpId(userInfo.getCorpId());
        Preconditions.checkArgument(Objects.nonNull(meetingSetting), "未设置百家云会议配置信息");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getDominSite()), "专属域名为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getBjyId()), "开发者Partner_ID为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(meetingSetting.getBjyKey()), "开发者Partner_Key为空");
        String roomId = meeting.getRoomId();
        BaijiacloudPushUrlReq streamReq = new BaijiacloudPushUrlReq();
        streamReq.setPartnerId(meetingSetting.getBjyId());
        streamReq.setPartnerKey(meetingSetting.getBjyKey());
        streamReq.setPrivateDomain(meetingSetting.getDominSite());
        streamReq.setRoomId(roomId);
        List<MeetingPushPullResp> resps = Lists.newArrayList();
        BaijiacloudPushUrlResp pushUrlResp = baijiacloudApiService.getRoomPushUrl(streamReq);
        if (pushUrlResp != null) {
            MeetingPushPullResp ppResp = new  MeetingPushPullResp();
            ppResp.setType(1);
            ppResp.setPushUrl(pushUrlResp.getPushUrl());
            // The remote expiry value is converted with DateUtil.getDate before being returned.
            ppResp.setExpireTime(DateUtil.getDate(pushUrlResp.getExpireTime()));
            resps.add(ppResp);
        }
        BaijiacloudPullUrlResp pullUrlResp = baijiacloudApiService.getRoomPullUrl(streamReq);
        if (pullUrlResp != null) {
            MeetingPushPullResp ppResp = new  MeetingPushPullResp();
            ppResp.setType(2);
            ppResp.setRtmpUrl(pullUrlResp.getRtmpUrl());
            ppResp.setM3u8Url(pullUrlResp.getM3u8Url());
            resps.add(ppResp);
        }
        return resps;

    }

    /**
     * Builds an official-account auth link for a meeting's goods page without any login check. The
     * meeting is found by number when meetingId is given, otherwise as the first meeting for
     * roomId. No match fails with IllegalArgumentException.
     */
    @Override
    public GoodsDetailGetOfficialAuthUrlResp goodsDetailGetOfficialAuthUrl(GoodsDetailGetOfficialAuthUrlReq req) {
        log.info("goodsDetailGetOfficialAuthUrl,req:{}", req);
        req.validate();
        Meeting meeting;
        if (StringUtils.isNotBlank(req.getMeetingId())) {
            meeting = meetingMapper.selectByNum(req.getMeetingId());
            Preconditions.checkArgument(meeting != null, "直播不存在");
        } else {
            List<Meeting> meetings = meetingMapper.selectByRoomIdUseMeeting(req.getRoomId());
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(meetings), "直播不存在");
            meeting = meetings.get(0);
        }
        // The auth URL, authorized flag and customer string come from meetingUrlService and are
        // copied unchanged into the response.
        GoodsDetailOfficialAuthUrlDto dto = meetingUrlService
                .buildGoodsDetailOfficialAuthUrl(meeting, req.getRedirectUrl(), req.getUserNumber(), req.getCustomerStr());
        GoodsDetailGetOfficialAuthUrlResp resp = new GoodsDetailGetOfficialAuthUrlResp();
        resp.setAuthUrl(dto.getAuthUrl());
        resp.setAuthorized(dto.getAuthorized());
        resp.setCustomerStr(dto.getCustomerStr());
        log.info("goodsDetailGetOfficialAuthUrl,resp:{}", resp);
        return resp;
    }
}
