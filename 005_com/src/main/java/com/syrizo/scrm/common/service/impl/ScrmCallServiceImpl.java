/*
 * Serves call records from the local CallRecordMapper. One query filters by phone numbers under
 * the current merchant with optional paging; the other fetches by record numbers. Both convert
 * rows through toDtos into CallRecordDto. No state is kept between calls besides the injected
 * mapper, and every other interface method throws UnsupportedOperationException on entry.
 */
package com.syrizo.scrm.common.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.service.ScrmCallService;
import com.syrizo.scrm.common.service.dto.AppCallRespDto;
import com.syrizo.scrm.common.service.dto.req.AppCalledReqDto;
import com.syrizo.scrm.common.service.dto.req.ScrmCallOutReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.AddVoiceMaterialReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.CreateVoiceCallReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.EditVoiceMaterialReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.VoiceMaterialIdReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.VoiceMaterialListReq;
import com.syrizo.scrm.common.service.dto.resp.AppCalledRespDto;
import com.syrizo.scrm.common.service.dto.resp.CallRecordDto;
import com.syrizo.scrm.common.service.dto.resp.call.AppConfigRespDto;
import com.syrizo.scrm.common.service.dto.resp.call.DubboCallRecordRespDto;
import com.syrizo.scrm.common.service.dto.resp.voicematerial.CreateVoiceCallResp;
import com.syrizo.scrm.common.service.dto.resp.voicematerial.VoiceMaterialDetailResp;
import com.syrizo.scrm.common.service.dto.resp.voicematerial.VoiceMaterialListResp;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.call.dto.CallRecordQueryParams;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * 通话记录查询（客户中心的通话列表与跟进记录的通话）；外呼、语音素材、坐席等由外呼部分提供，这里不支持
 */
@Service
public class ScrmCallServiceImpl implements ScrmCallService {

    @Resource
    private CallRecordMapper callRecordMapper;

    /**
     * 当前商户下这些客户手机号的通话记录，新的在前；pageDto 不为空时分页并回填总数
     */
    @Override
    public AppCallRespDto recordList(List<String> userIds, PageDto pageDto) {
        CallRecordQueryParams params = new CallRecordQueryParams();
        // bizId is read from LoginUtils for the current user instead of being passed in, and the
        // given strings are used as phone numbers.
        params.setBizId(LoginUtils.getCurrentUserBizId());
        params.setPhones(userIds);
        params.setPageDto(pageDto);
        // queryList runs before queryCount and both receive the same params object, so the count
        // reflects the same filters as the list.
        List<CallRecordDto> list = toDtos(callRecordMapper.queryList(params));
        // With a null pageDto nothing is written back and the response carries null paging.
        // Otherwise, if the mapper returns 5 rows out of 45 matches, count becomes 45 and
        // curPageCount 5.
        if (pageDto != null) {
            pageDto.setCount(callRecordMapper.queryCount(params));
            pageDto.setCurPageCount(list.size());
        }
        // The pageDto returned is the same object the caller passed in, now updated with the
        // counts.
        return new AppCallRespDto(list, pageDto);
    }

    /**
     * 按通话记录编号查
     */
    @Override
    public List<CallRecordDto> recordList(List<String> userIds) {
        // Null or empty input skips the query and returns an immutable empty list, so callers
        // cannot add to the result.
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyList();
        }
        // Here the strings go to queryByNums as record numbers.
        return toDtos(callRecordMapper.queryByNums(userIds));
    }

    /**
     * Shared by both working overloads, this copies only num, voiceUrl and callDuration from each
     * row and keeps the mapper's order.
     */
    private List<CallRecordDto> toDtos(List<CallRecord> records) {
        return records.stream().map(record -> {
            CallRecordDto dto = new CallRecordDto();
            dto.setNum(record.getNum());
            dto.setVoiceUrl(record.getVoiceUrl());
            dto.setCallDuration(record.getCallDuration());
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * No argument is inspected before throwing, so even null inputs produce
     * UnsupportedOperationException rather than NullPointerException.
     */
    @Override
    public AppCallRespDto recordList(String userId, PageDto pageDto) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<CallRecordDto> recordListByTime(Long corpId, Collection<String> userIds, Date beginTime, Date endTime) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AppCallRespDto queryRecordByBatchId(String batchId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<AppCalledRespDto> called(AppCalledReqDto appCalledReqDto) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String callOut(ScrmCallOutReq scrmCallOutReq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFullVoiceUrl(Long corpId, String fullPath) {
        throw new UnsupportedOperationException();
    }

    /**
     * isOpen and isOpenVoice throw instead of returning false, so a caller cannot use them as
     * feature checks without catching the exception.
     */
    @Override
    public boolean isOpen(Long corpId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOpenVoice(Long corpId) {
        throw new UnsupportedOperationException();
    }

    /**
     * Add, detail, edit, delete and list for voice materials, and createVoiceCall below them, all
     * throw the same runtime exception, and nothing is stored.
     */
    @Override
    public String addVoiceMaterial(AddVoiceMaterialReq req) {
        throw new UnsupportedOperationException();
    }

    @Override
    public VoiceMaterialDetailResp voiceMaterialDetail(VoiceMaterialIdReq req) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void editVoiceMaterial(EditVoiceMaterialReq req) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delVoiceMaterial(VoiceMaterialIdReq req) {
        throw new UnsupportedOperationException();
    }

    @Override
    public VoiceMaterialListResp voiceMaterialList(VoiceMaterialListReq req) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CreateVoiceCallResp createVoiceCall(CreateVoiceCallReq req) {
        throw new UnsupportedOperationException();
    }

    /**
     * The count queries throw rather than returning empty lists, so callers get an exception
     * instead of zero totals.
     */
    @Override
    public List<AppCalledRespDto> callCount(AppCalledReqDto appCalledReqDto) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<AppCalledRespDto> batchCallCount(AppCalledReqDto reqDto) {
        throw new UnsupportedOperationException();
    }

    @Override
    public AppConfigRespDto config(Long corpId, Long kefuId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DubboCallRecordRespDto detail(Long corpId, Long id) {
        throw new UnsupportedOperationException();
    }

    /**
     * The extension, session, sign-in and registration calls also throw at once; nothing is sent
     * to any outside service.
     */
    @Override
    public JSONArray freeExten(Long corpId, Long uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCallSessionId(Long corpId, Long uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void signInOrOut(Long corpId, Long uid, Integer status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void register(Long corpId, Long uid, String corpName, String nickName) {
        throw new UnsupportedOperationException();
    }
}
