/*
 * Records reminder notices for users and reads them back through NoticeMapper. addNotice builds
 * and inserts a row, optionally ties it to a customer, and can compose the follow-up reminder text
 * from the customer's name, mobile and the notice time. dealNotice and dealAll set the haveDeal
 * flag from 0 (unhandled) to 1 (handled). getNoticeList, followAppointList and
 * followAppointmentStatistics page or aggregate rows and turn the stored JSON param into
 * NoticeExtendParam. backfill later reads the mobile out of that generated text at a fixed offset,
 * so the message format in addNotice and the offsets in backfill depend on each other.
 */
package com.syrizo.scrm.common.service.impl;

import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.NoticeService;
import com.syrizo.scrm.common.service.dto.req.AddNoticeReq;
import com.syrizo.scrm.common.service.dto.req.NoticeQueryReq;
import com.syrizo.scrm.common.service.dto.req.notice.NoticeExtendParam;
import com.syrizo.scrm.common.service.dto.resp.NoticeItemDto;
import com.syrizo.scrm.common.service.dto.resp.notice.FollowAppointmentStatisticItem;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.system.entity.Notice;
import com.syrizo.scrm.dal.system.mapper.NoticeMapper;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NoticeServiceImpl implements NoticeService {

    private static final Logger log = LoggerFactory.getLogger(NoticeServiceImpl.class);
    @Autowired
    private NoticeMapper noticeMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private CcCustomerInfoService customerInfoService;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    @Override
    public void addNotice(AddNoticeReq req) {
        log.info("addNotice with req={}", req);
        // Validation runs before any field is read; the current user supplies the bizId and
        // createBy of the new row.
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Notice notice = new Notice();
        // The generated num is the external key that dealNotice later looks the row up by.
        notice.setNum(idGen.getNum());
        Date noticeTime = req.getNoticeTime();
        notice.setNoticeTime(req.getNoticeTime());
        notice.setBizId(currentUserInfo.getBizId());
        // New notices start unhandled (0); dealNotice and dealAll are what move them to 1.
        notice.setHaveDeal(0);
        notice.setMessage(req.getMessage());
        notice.setNodeId(req.getNodeId());
        notice.setReceiveUserId(req.getReceiveUserId());
        notice.setType(req.getType());
        // Serialized here for rows without a customer; when customerNum is set, the param is
        // serialized again below with the customer name added.
        if (req.getNoticeExtendParam() != null) {
            notice.setParam(JacksonUtil.obj2Str(req.getNoticeExtendParam()));
        }
        if (StringUtils.isNotBlank(req.getCustomerNum())) {
            notice.setCustomerNum(req.getCustomerNum());
            // The customer detail is fetched even when the caller gave a message, because its name
            // also goes into the extend param.
            CustomerDetailResp customerDetailResp = customerInfoService.queryCustomerDetail(currentUserInfo.getBizId(), req.getCustomerNum());
            // Text is composed only when the caller left the message blank: hour 0 to 11 appends
            // 上午 and hour 12 to 23 appends 下午, so the time part is always MM-dd (5 chars) + 2
            // chars + HH:mm (5 chars) = 12 characters.
            if (StringUtils.isBlank(req.getMessage())) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(noticeTime);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                StringBuilder timeBuilder = new StringBuilder();
                timeBuilder.append(DateUtil.dateToDateString(noticeTime,"MM-dd"));
                if(hour < 12){
                    timeBuilder.append("上午");
                }else {
                    timeBuilder.append("下午");
                }
                timeBuilder.append(DateUtil.dateToDateString(noticeTime, "HH:mm"));
                // A blank name or mobile becomes an empty string. After the mobile come exactly 28
                // characters: ") 预约" (4), the 12-character time part, and the 12-character closing
                // text. backfill relies on that count.
                String msg = String.format("%s (%s) 预约%s进行回访, 请及时跟进!",StringUtils.isNotBlank(customerDetailResp.getName()) ? customerDetailResp.getName() : "",StringUtils.isNotBlank(customerDetailResp.getMobile1()) ? customerDetailResp.getMobile1() : "", timeBuilder);
                notice.setMessage(msg);
            }
            if (req.getNoticeExtendParam() != null) {
                // This writes the name into the caller's request object as well as into the stored
                // JSON.
                req.getNoticeExtendParam().setName(customerDetailResp.getName());
                notice.setParam(JacksonUtil.obj2Str(req.getNoticeExtendParam()));
            }
        }

        notice.setCreateTime(new Date());
        notice.setCreateBy(currentUserInfo.getId());
        notice.setIsDeleted(NumberUtils.INTEGER_ZERO);
        noticeMapper.insertSelective(notice);
    }

    @Override
    public void dealNotice(Long userId, String num) {
        log.info("dealNotice with userId={}, num={}", userId, num);
        Notice notice = noticeMapper.queryByNum(num);
        // A missing notice and a notice addressed to another user raise the same error, so only
        // the receiver can mark a notice handled.
        if (Objects.isNull(notice) || !Objects.equals(notice.getReceiveUserId(), userId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "消息不存在");
        }
        // A notice that is already handled returns without a write, so repeated clicks do nothing.
        if (notice.getHaveDeal() == 1) {
            log.info("消息已点击,num={}", num);
            return;
        }
        // Only haveDeal changes; the loaded entity is written back by its primary key.
        notice.setHaveDeal(1);
        noticeMapper.updateByPrimaryKeySelective(notice);
    }

    @Override
    public void dealAll(Long bizId, Long userId) {
        log.info("dealAll with bizId={},userId={}", bizId, userId);
        // The cutoff is the current time, while getNoticeList uses one hour ahead. Type is null,
        // haveDeal is 0 and there is no paging, so every matching unhandled notice is fetched.
        Date findTime = new Date();
        List<Notice> noticeList = noticeMapper.queryNotice(bizId, userId, null, 0, findTime, null);
        if (CollectionUtils.isNotEmpty(noticeList)) {
            List<Long> noticeIds = noticeList.stream().map(Notice::getId).collect(Collectors.toList());
            // Ids are updated in chunks of 30; for example, 65 ids give three calls with 30, 30
            // and 5 ids.
            List<List<Long>> partitions = Lists.partition(noticeIds, 30);
            partitions.forEach(list -> {
                noticeMapper.updateDealByIds(list);
            });
        }
    }

    @Override
    public List<NoticeItemDto> getNoticeList(NoticeQueryReq req) {
        log.info("getNoticeList with req={}", req);
        req.validate();
        Long bizId = LoginUtils.getCurrentUserBizId();

        // The cutoff is one hour after now. It is passed to both the query and the count, so the
        // page total matches the rows the query can return.
        Date findTime = DateUtils.addHours(new Date(), 1);
        List<Notice> noticeList = noticeMapper.queryNotice(bizId, req.getUserId(), req.getType(), req.getHaveDeal(), findTime, req.getPageDto());
        // Paging results are written back into the request's PageDto: the size of this page and
        // the total count under the same filters.
        if (req.getPageDto() != null) {
            req.getPageDto().setCurPageCount(noticeList.size());
            req.getPageDto().setCount(noticeMapper.countNotice(bizId, req.getUserId(), req.getType(), req.getHaveDeal(), findTime));
        }
        // An empty result returns a new mutable list instead of mapping.
        if (CollectionUtils.isEmpty(noticeList)) {
            return Lists.newArrayList();
        }
        log.info("getNoticeList noticeList:{}", noticeList);
        return noticeList.stream().map(notice -> {
            NoticeExtendParam noticeExtendParam = null;
            if (StringUtils.isNotBlank(notice.getParam())) {
                try {
                    noticeExtendParam = JacksonUtil.str2Obj(notice.getParam(), NoticeExtendParam.class);
                    // For lead notices with no productLineNum, recordId is copied into
                    // productLineNum.
                    if (StringUtils.isNotBlank(noticeExtendParam.getLeadsId()) && StringUtils.isBlank(noticeExtendParam.getProductLineNum())) {
                        noticeExtendParam.setProductLineNum(noticeExtendParam.getRecordId());
                    }
                } catch (IOException e) {
                    log.error("convert param to noticeExtendParam",e);
                }
            }
            // The two empty strings fill the constructor slots between haveDeal and the extend
            // param.
            return new NoticeItemDto(notice.getNum(),
                    notice.getType(),
                    notice.getMessage(),
                    notice.getNoticeTime(),
                    notice.getCreateTime(),
                    notice.getHaveDeal(), "", "", noticeExtendParam);
        }).collect(Collectors.toList());
    }
    
    @Override
    public List<FollowAppointmentStatisticItem> followAppointmentStatistics(NoticeQueryReq req) {
        log.info("followAppointmentStatistics with req={}", req);
        // Statistics are scoped to the logged-in user only, not to the bizId. Each row becomes its
        // date, not-followed count and followed count.
        Long userId = LoginUtils.getCurrentUserId();
        List<Notice> statisticList = noticeMapper.statistic(userId, req.getStartTime(), req.getEndTime());

        if (CollectionUtils.isEmpty(statisticList)) {
            return Collections.emptyList();
        }

        return statisticList.stream().map(statistic -> new FollowAppointmentStatisticItem(statistic.getDate(), statistic.getNotFollowCount(), statistic.getFollowCount())
        ).collect(Collectors.toList());
    }

    @Override
    public List<NoticeItemDto> followAppointList(NoticeQueryReq req) {
        log.info("followAppointList with req={}",req);
        Date date = req.getDate();
        // With no date given, the list covers today.
        if(date == null){
            date = DateUtil.getTodayStartTime();
        }
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        // The window runs from the beginning to the end of the chosen day.
        Date startTime = DateUtil.getDateBegin(date);
        Date endTime = DateUtil.getDateEnd(date);

        // Rows are filtered by the current user; bizId is used only for the mobile lookup below.
        List<Notice> followAppointments = noticeMapper.queryList(userId, req.getHaveDeal(), startTime, endTime, req.getPageDto());
        if (req.getPageDto() != null) {
            req.getPageDto().setCurPageCount(followAppointments.size());
            req.getPageDto().setCount(noticeMapper.countList(userId, req.getHaveDeal(), startTime, endTime));
        }
        // Blank customer numbers are dropped, and one batched call fetches the mobiles for all
        // rows instead of one call per row.
        List<String> customerNums = followAppointments.stream().map(Notice::getCustomerNum).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        Map<String,String> mobileMap = Maps.newHashMap();
        // When no row has a customer number, mobileMap stays empty and every item gets a null
        // mobile.
        if(!CollectionUtils.isEmpty(customerNums)){
            mobileMap = ccCustomerNumService.getMobileByCustomerNums(bizId, customerNums);
        }

        List<NoticeItemDto> results =  Lists.newArrayList();
        for (Notice followAppointment : followAppointments) {
            String param = followAppointment.getParam();
            NoticeExtendParam noticeExtendParam = null;
            if (StringUtils.isNotBlank(param)) {
                try {
                    noticeExtendParam = JacksonUtil.str2Obj(param, NoticeExtendParam.class);
                    // Same fallback as in getNoticeList: recordId stands in for a missing
                    // productLineNum on lead notices.
                    if (StringUtils.isNotBlank(noticeExtendParam.getLeadsId()) && StringUtils.isBlank(noticeExtendParam.getProductLineNum())) {
                        noticeExtendParam.setProductLineNum(noticeExtendParam.getRecordId());
                    }
                } catch (IOException e) {
                    log.error("convert param to noticeExtendParam",e);
                }
            }

            // Unlike getNoticeList, message and type are not set here. The mobile comes from the
            // customer lookup, not from the message text.
            NoticeItemDto item = new NoticeItemDto();
            item.setNum(followAppointment.getNum());
            item.setNoticeTime(followAppointment.getNoticeTime());
            item.setCustomerNum(followAppointment.getCustomerNum());
            item.setMobile(mobileMap.get(followAppointment.getCustomerNum()));
            item.setParam(noticeExtendParam);
            item.setHaveDeal(followAppointment.getHaveDeal());
            results.add(item);
        }

        return results;
    }

    @Override
    public void backfill(Long bizId) {
        log.info("backfill bizId:{}", bizId);

        // A null bizId means every business: the method recurses once per returned notice with
        // that notice's bizId, so a bizId found on several rows is processed that many times.
        if (bizId == null) {
            List<Notice> notices = noticeMapper.queryBackFillList(null);
            if (CollectionUtils.isEmpty(notices)) {
                log.info("notices is empty return");
            }
            for (Notice notice : notices) {
                backfill(notice.getBizId());
            }
            return;
        }

        List<Notice> notices = noticeMapper.queryBackFillList(bizId);
        if (CollectionUtils.isEmpty(notices)) {
            log.info("notices is empty return");
        }

        // Only messages of at least 39 characters are kept, so the substring below has
        // non-negative indexes.
        notices = notices.stream().filter(notice -> StringUtils.isNotBlank(notice.getMessage()) && notice.getMessage().length() >= 39).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(notices)) {
            log.info("notices is empty return");
        }

        for (Notice notice : notices) {
            String message = notice.getMessage();
            // Takes the 11 characters that end 28 before the end, which is where addNotice's
            // generated text puts the mobile. For a 60-character message this is characters 21 to
            // 31.
            String mobile = message.substring(message.length() - 39, message.length() - 28);
            // A slice that is not a phone number, such as in a caller-written message, leaves the
            // row unchanged.
            if (!MobileUtils.isPhone(mobile)) {
                continue;
            }
            String customerNum = ccCustomerNumService.getCustomerNumByMobile(bizId, mobile);
            CustomerDetailResp customerDetailResp = customerInfoService.queryCustomerDetail(bizId, customerNum);
            // The new param holds only the customer name and replaces whatever param the row had.
            NoticeExtendParam noticeExtendParam = new NoticeExtendParam();
            noticeExtendParam.setName(customerDetailResp.getName());
            notice.setParam(JacksonUtil.obj2Str(noticeExtendParam));
            notice.setCustomerNum(customerNum);
            notice.setUpdateTime(new Date());
            // A full update by primary key writes every field of the loaded entity, not only the
            // ones changed here.
            noticeMapper.updateByPrimaryKey(notice);
        }
    }

}
