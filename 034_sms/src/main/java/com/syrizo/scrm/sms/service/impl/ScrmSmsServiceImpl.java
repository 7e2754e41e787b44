/*
 * Implements the shared ScrmSmsService. Sending and status queries are delegated to SmsTaskService
 * after the request validates itself. Counts and time-ranged records are read directly from task
 * detail rows through SmsTaskDetailMapper. Record lists reuse SmsTaskService.taskDetail. Whether
 * SMS is open for a merchant is read from the app binding row for the configured appCode.
 */
package com.syrizo.scrm.sms.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.service.ScrmSmsService;
import com.syrizo.scrm.common.service.dto.AppSmsRespDto;
import com.syrizo.scrm.common.service.dto.req.ScrmSendSmsReqDto;
import com.syrizo.scrm.common.service.dto.req.SmsSendReqDto;
import com.syrizo.scrm.common.service.dto.resp.SmsCountRespDto;
import com.syrizo.scrm.common.service.dto.resp.SmsRecordDto;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.sms.dto.SmsTaskQueryParams;
import com.syrizo.scrm.dal.sms.entity.SmsTaskDetail;
import com.syrizo.scrm.dal.sms.mapper.SmsTaskDetailMapper;
import com.syrizo.scrm.sms.dto.SmsTaskDetailRespDto;
import com.syrizo.scrm.sms.dto.SmsTaskReqDto;
import com.syrizo.scrm.sms.service.SmsTaskService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ScrmSmsServiceImpl implements ScrmSmsService {

    private static final Logger log = LoggerFactory.getLogger(ScrmSmsServiceImpl.class);

    @Autowired
    private SmsTaskService smsTaskService;
    @Autowired
    private SmsTaskDetailMapper smsTaskDetailMapper;
    @Autowired
    private AppBindingsMapper bindingsMapper;

    /**
     * Used only in isOpenSms to select the binding row belonging to this module.
     */
    @Value("${app.sms.appCode}")
    private String appCode;

    /**
     * 提供商户下的短信任务列表
     */
    @Override
    public AppSmsRespDto recordList(List<String> phones, PageDto pageDto) {
        return resultList(phones, pageDto);
    }

    /**
     * 提供某个手机号的短信任务列表
     */
    @Override
    public AppSmsRespDto recordList(String phone, PageDto pageDto) {
        // Wraps the single phone in a list so both overloads share resultList. A null phone
        // becomes a one-element list holding null.
        return resultList(Lists.newArrayList(phone), pageDto);
    }

    @Override
    public Long sendCustomSms(ScrmSendSmsReqDto reqDto) {
        log.info("sendCustomSms, reqDto:{}", reqDto);
        // Validation runs before the task service is called, and the returned id is whatever
        // SmsTaskService produces.
        reqDto.validateParams();
        return smsTaskService.sendCustomSms(reqDto);
    }

    @Override
    public Long sendNoticeSms(ScrmSendSmsReqDto reqDto) {
        log.info("sendNoticeSms, reqDto:{}", reqDto);
        reqDto.validateParams();
        return smsTaskService.sendNoticeSms(reqDto);
    }

    @Override
    public Long sendNoticeSmsBatch(ScrmSendSmsReqDto reqDto) {
        log.info("sendNoticeSmsBatch, reqDto:{}", reqDto);
        // The batch path uses validateBatchParams instead of validateParams.
        reqDto.validateBatchParams();
        return smsTaskService.sendNoticeSmsBatch(reqDto);
    }

    @Override
    public Map<Long, Integer> getSendStatusBySmsTaskDetailIds(Collection<Long> ids) {
        return smsTaskService.getSendStatusBySmsTaskDetailIds(ids);
    }

    @Override
    public List<SmsCountRespDto> smsCount(SmsSendReqDto reqDto) {
        log.info("smsCount: reqDto:{}", reqDto);
        reqDto.validate();
        // An empty or null phone list returns an empty mutable list without touching the database.
        if (CollectionUtils.isEmpty(reqDto.getPhones())) {
            return Lists.newArrayList();
        }
        SmsTaskQueryParams params = new SmsTaskQueryParams();
        params.setBizId(reqDto.getBizId());
        params.setPhones(reqDto.getPhones());
        List<SmsTaskDetail> detailList = smsTaskDetailMapper.querySmsCountDetail(params);
        if (CollectionUtils.isEmpty(detailList)) {
            return Lists.newArrayList();
        }
        // The latest record per phone is found in two steps: first ids, then the full rows keyed
        // by phone. Collectors.toMap throws IllegalStateException if two rows share a phone, so
        // the id query must yield at most one record per phone.
        List<Long> ids = smsTaskDetailMapper.queryLatestSmsRecordIds(params);
        Map<String, SmsTaskDetail> latestRecordMap;
        if (CollectionUtils.isNotEmpty(ids)) {
            List<SmsTaskDetail> latestSmsRecords = smsTaskDetailMapper.selectByIds(ids);
            latestRecordMap = latestSmsRecords.stream().collect(Collectors.toMap(SmsTaskDetail::getPhone, Function.identity()));
        } else {
            // An empty map lets the loop below run unchanged, just without latest fields.
            latestRecordMap = Collections.emptyMap();
        }
        List<SmsCountRespDto> resultList = new ArrayList<>();
        for (SmsTaskDetail smsTaskDetail : detailList) {
            SmsCountRespDto respDto = new SmsCountRespDto();
            respDto.setPhone(smsTaskDetail.getPhone());
            respDto.setSmsCount(smsTaskDetail.getSmsCount());
            respDto.setSmsSuccessCount(smsTaskDetail.getSmsSuccessCount());
            respDto.setSmsFailCount(smsTaskDetail.getSmsFailCount());
            // A phone with no latest record keeps latestSmsId and latestSmsTime null. For example,
            // a row with counts 3/2/1 and a latest record whose num is N gives a result with 3/2/1
            // and latestSmsId N.
            SmsTaskDetail latestRecord = latestRecordMap.get(smsTaskDetail.getPhone());
            if (latestRecord != null) {
                respDto.setLatestSmsId(latestRecord.getNum());
                // The reported time is the record's updateTime, not its creation time.
                respDto.setLatestSmsTime(latestRecord.getUpdateTime());
            }
            resultList.add(respDto);
        }
        return resultList;
    }

    @Override
    public List<SmsRecordDto> recordListByTime(Long bizId, Collection<String> phones, Date startTime, Date endTime) {
        log.info("recordListByTime,bizId:{},phones:{},startTime:{},endTime:{}", bizId, phones, startTime, endTime);
        // Returns empty when bizId is null, phones is empty, or both bounds are null. A single
        // bound, such as startTime alone, is enough to query.
        if (bizId == null || CollectionUtils.isEmpty(phones) || (startTime == null && endTime == null)) {
            return Collections.emptyList();
        }
        SmsTaskQueryParams params = new SmsTaskQueryParams();
        params.setBizId(bizId);
        params.setPhones(phones);
        params.setStartDate(startTime);
        params.setEndDate(endTime);
        List<SmsTaskDetail> smsTaskDetails = smsTaskDetailMapper.selectByTime(params);
        if (CollectionUtils.isEmpty(smsTaskDetails)) {
            return Collections.emptyList();
        }
        List<SmsRecordDto> list = new ArrayList<>();
        // One result per detail row, holding the phone and the row's creator as userId. A phone
        // with several rows in range appears several times.
        for (SmsTaskDetail smsTaskDetail : smsTaskDetails) {
            String phone = smsTaskDetail.getPhone();
            Long createBy = smsTaskDetail.getCreateBy();
            SmsRecordDto dto = new SmsRecordDto();
            dto.setPhone(phone);
            dto.setUserId(createBy);
            list.add(dto);
        }
        return list;
    }

    /**
     * Builds a detail request holding only phones and the page. Each result is copied into
     * SmsRecordDto by BeanUtils.copyProperties, which fills only properties with matching names
     * and compatible types. The page returned is read back from reqDto after taskDetail runs.
     */
    private AppSmsRespDto resultList(List<String> phones, PageDto pageDto) {
        SmsTaskReqDto reqDto = new SmsTaskReqDto();
        reqDto.setPageDto(pageDto);
        reqDto.setPhones(phones);
        List<SmsTaskDetailRespDto> list = smsTaskService.taskDetail(reqDto);
        List<SmsRecordDto> resultList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(list)) {
            for (SmsTaskDetailRespDto smsTaskDetailRespDto : list) {
                SmsRecordDto smsRecordDto = new SmsRecordDto();
                BeanUtils.copyProperties(smsTaskDetailRespDto, smsRecordDto);
                resultList.add(smsRecordDto);
            }
        }
        return new AppSmsRespDto(resultList, reqDto.getPageDto());
    }

    @Override
    public Boolean isOpenSms(Long bizId) {
        // A null, zero or negative bizId answers false without querying.
        if (bizId == null || bizId <= NumberUtils.LONG_ZERO) {
            return false;
        }
        AppBindings bindings = bindingsMapper.selectOne(AppBindings.builder().bizId(bizId).appCode(appCode).build());
        // Open only when a binding exists and its isOpen is 1; a value of 0 or a missing row gives
        // false.
        if (bindings != null && bindings.getIsOpen() == 1) {
            return true;
        }
        return false;
    }
}
