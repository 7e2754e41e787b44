package com.syrizo.scrm.common.service;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.service.dto.AppSmsRespDto;
import com.syrizo.scrm.common.service.dto.req.ScrmSendSmsReqDto;
import com.syrizo.scrm.common.service.dto.req.SmsSendReqDto;
import com.syrizo.scrm.common.service.dto.resp.SmsCountRespDto;
import com.syrizo.scrm.common.service.dto.resp.SmsRecordDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 短信服务
 */
public interface ScrmSmsService {

    /**
     * 手机号的短信发送记录，分页
     */
    AppSmsRespDto recordList(List<String> phones, PageDto pageDto);

    /**
     * 某个手机号的短信发送记录，分页
     */
    AppSmsRespDto recordList(String phone, PageDto pageDto);

    /**
     * 营销短信，返回短信明细id
     */
    Long sendCustomSms(ScrmSendSmsReqDto reqDto);

    /**
     * 通知短信，返回短信明细id
     */
    Long sendNoticeSms(ScrmSendSmsReqDto reqDto);

    /**
     * 批量通知短信
     */
    Long sendNoticeSmsBatch(ScrmSendSmsReqDto reqDto);

    /**
     * 短信明细id -> 发送状态
     */
    Map<Long, Integer> getSendStatusBySmsTaskDetailIds(Collection<Long> ids);

    /**
     * 按手机号统计发送条数及最近一条
     */
    List<SmsCountRespDto> smsCount(SmsSendReqDto reqDto);

    /**
     * 时间段内发给这些手机号的短信（手机号与发送人）
     */
    List<SmsRecordDto> recordListByTime(Long bizId, Collection<String> phones, Date startTime, Date endTime);

    /**
     * 商户是否开通短信
     */
    Boolean isOpenSms(Long bizId);
}
