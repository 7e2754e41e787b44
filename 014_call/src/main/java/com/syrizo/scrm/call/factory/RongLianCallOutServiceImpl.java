/*
 * Places and tracks outbound calls for the supplier type returned by getCallOutType. call() picks
 * the partner endpoint from the call type and returns the partner's session id. callback() turns a
 * status callback into a call-record row: an unknown session is inserted as an inbound call, and a
 * known one is updated along with, for task-driven calls, its task detail. cancel() marks the
 * user's last call as canceled and asks the partner to release it by that record's apiCallId.
 * callback() looks records up by the same apiCallId, matched against the callback's session id.
 */
package com.syrizo.scrm.call.factory;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.call.dto.CallOutDto;
import com.syrizo.scrm.call.dto.req.CallBackReqDto;
import com.syrizo.scrm.call.enums.ApiTypeEnum;
import com.syrizo.scrm.call.enums.CallOutTypeEnum;
import com.syrizo.scrm.call.enums.CanceledEnum;
import com.syrizo.scrm.call.enums.StatusEnum;
import com.syrizo.scrm.call.enums.TypeEnum;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.call.enums.CallTypeEnum;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.call.dto.CallRecordQueryParams;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.entity.CallRecordCriteria;
import com.syrizo.scrm.dal.call.entity.CallTaskDetail;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;
import com.syrizo.scrm.dal.call.mapper.CallTaskDetailMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.dal.sms.mapper.PartnerInfoMapper;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * describe:融联外呼外呼服务
 */
@Service
public class RongLianCallOutServiceImpl implements CallOutService {

    private static final Logger log = LoggerFactory.getLogger(RongLianCallOutServiceImpl.class);

    @Value("${app.call.click2CallUrl}")
    private String click2CallUrl;
    @Value("${app.call.callRegisterUrl}")
    private String callRegisterUrl;
    @Value("${app.call.releaseCallUrl}")
    private String releaseCall;

    @Autowired
    private CallRecordMapper callRecordMapper;
    @Autowired
    private CallTaskDetailMapper callTaskDetailMapper;
    @Autowired
    private BjyPartnerService bjyPartnerService;
    @Autowired
    private PartnerInfoMapper partnerInfoMapper;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private IdGen idGen;


    /**
     * Returns the RONG_LIAN supplier value.
     */
    @Override
    public Integer getCallOutType() {
        return CallOutTypeEnum.RONG_LIAN.getValue();
    }

    @Override
    public String call(CallOutDto callOutDto) {
        Long bizId = callOutDto.getBizId();
        log.info("call callOutDto:{}, bizId:{}", callOutDto, bizId);
        // Checked before the equals call below, which would otherwise fail on a null call type.
        Preconditions.checkArgument(StringUtils.isNotBlank(callOutDto.getCallType()), "外呼模式不能为空");
        Map<String, String> params = getCallParams(callOutDto);
        JSONObject jsonObject;
        // The LOCAL call type uses click-to-call and needs an 11-digit mobile number. Any other
        // type uses the register endpoint and needs a sessionId, which getCallParams adds to the
        // request.
        if (callOutDto.getCallType().equals(ApiTypeEnum.LOCAL.getName())) {
            Preconditions.checkArgument(MobileUtils.isPhone(callOutDto.getPhone()), "请输入11位手机号");
            jsonObject = bjyPartnerService.bjyPost(bizId, click2CallUrl, params);
        } else {
            Preconditions.checkArgument(StringUtils.isNotBlank(callOutDto.getSessionId()), "sessionId不能为空");
            jsonObject = bjyPartnerService.bjyPost(bizId, callRegisterUrl, params);
        }
        // The returned session id is read from the response's data object.
        return jsonObject.getJSONObject("data").getString("session_id");
    }

    @Override
    public CallRecord callback(CallBackReqDto reqDto) {
        String sessionId = reqDto.getSessionId();
        Integer isCallIn = reqDto.getIsCallIn();
        CallRecord callRecord = callRecordMapper.selectOne(CallRecord.builder().apiCallId(sessionId).build());
        CallRecord item = new CallRecord();
        // -1 is written as the updater for changes made by callbacks and by cancel().
        item.setUpdateBy(-1L);
        item.setUpdateTime(new Date());
        CallRecordCriteria criteria = new CallRecordCriteria();
        criteria.createCriteria().andApiCallIdEqualTo(sessionId);
        Integer callStatus = reqDto.getCallStatus();
        //计算响铃时间
        int ringingDuration = 0;
        String alertingTime = reqDto.getAlertingTime();
        String answerTime = reqDto.getAnswerTime();
        String endTime = reqDto.getEndTime();
        // Status 1 measures ringing from alerting to answer; any other status measures from
        // alerting to end. The difference is divided by 1000, so 12000 gives 12. toIntExact throws
        // if the result does not fit an int.
        if (callStatus.intValue() == 1) {
            if (!StringUtils.isEmpty(alertingTime) && !StringUtils.isEmpty(answerTime)) {
                long l = DateUtil.compareDateSecond(alertingTime, answerTime);
                ringingDuration = Math.toIntExact(l / 1000);
            }
        } else {
            if (!StringUtils.isEmpty(alertingTime) && !StringUtils.isEmpty(endTime)) {
                long l = DateUtil.compareDateSecond(reqDto.getAlertingTime(), reqDto.getEndTime());
                ringingDuration = Math.toIntExact(l / 1000);
            }
        }
        item.setMiddlePhone(reqDto.getBindNbr());
        item.setRingingDuration(ringingDuration);
        item.setCallDuration(reqDto.getAirtime());
        item.setBillCallDuration(reqDto.getBillCallDuration());
        item.setStatus(callStatus);
        // The start time is the answer time, so an unanswered call gets its start from an empty
        // answerTime.
        item.setStartTime(DateUtil.getDate(answerTime, "yyyy-MM-dd HH:mm:ss"));
        item.setEndTime(DateUtil.getDate(endTime, "yyyy-MM-dd HH:mm:ss"));
        if (ObjectUtils.isEmpty(callRecord)) {
            // An unknown session whose isCallIn is 0 is ignored: nothing is stored and null is
            // returned. A null isCallIn continues to the insert.
            if (isCallIn != null && isCallIn.intValue() == 0) {
                return null;
            }
            String partnerId = reqDto.getPartnerId();
            // The partner id is the only link from an inbound callback to a business and corp, so
            // it must resolve to a PartnerInfo row.
            Preconditions.checkArgument(StringUtils.isNotBlank(partnerId), "partnerId can not be null");
            PartnerInfo partnerInfo = partnerInfoMapper.selectOne(PartnerInfo.builder().partnerId(partnerId).build());
            Preconditions.checkArgument(!ObjectUtils.isEmpty(partnerInfo), "partnerInfo can not be null");
            item.setIsOpenapi(0);
            item.setType(TypeEnum.CALL_IN.getValue());
            item.setCanceled(CanceledEnum.START.getValue());
            item.setUserPhone(reqDto.getTelA());
            item.setCustomerPhone(reqDto.getTelB());
            item.setApiCallId(reqDto.getSessionId());
            item.setCreateBy(-1L);
            // An inbound record takes its creation time from the alerting time, not the current
            // time.
            item.setCreateTime(DateUtil.getDate(alertingTime, "yyyy-MM-dd HH:mm:ss"));
            item.setNum(idGen.getNum());
            item.setBizId(partnerInfo.getBizId());
            item.setCorpId(partnerInfo.getCorpId());
            item.setUserType(CallTypeEnum.MANUAL.getValue());
            item.setApiType(ApiTypeEnum.ofValue(reqDto.getCallType()));
            Long userNumber = reqDto.getUserNumber();
            // A missing user number, or one with no matching user, stores -1 as both user and
            // node.
            if (ObjectUtils.isEmpty(userNumber)) {
                item.setUserId(-1L);
                item.setNodeId(-1L);
            } else {
                User user = userMapper.getUserInfoById(userNumber);
                if (ObjectUtils.isEmpty(user)) {
                    item.setUserId(-1L);
                    item.setNodeId(-1L);
                } else {
                    item.setUserId(userNumber);
                    item.setNodeId(Objects.isNull(user.getNodeId()) ? -1L : user.getNodeId().longValue());
                }
            }
            callRecordMapper.insert(item);
        } else {
            // Identity fields are copied from the stored record so the returned item describes the
            // whole call. The selective update rewrites the same values and adds the new timings.
            item.setNum(callRecord.getNum());
            item.setCorpId(callRecord.getCorpId());
            item.setBizId(callRecord.getBizId());
            item.setUserId(callRecord.getUserId());
            item.setNodeId(callRecord.getNodeId());
            item.setCustomerPhone(callRecord.getCustomerPhone());
            item.setUserPhone(callRecord.getUserPhone());
            item.setIsOpenapi(callRecord.getIsOpenapi());
            item.setCreateTime(callRecord.getCreateTime());
            item.setType(callRecord.getType());
            item.setVoiceUrl(callRecord.getVoiceUrl());
            item.setCallTaskDetailId(callRecord.getCallTaskDetailId());
            item.setUserType(callRecord.getUserType());
            callRecordMapper.updateByExampleSelective(item, criteria);
            // 已经是接通，说明已经回调了，不用再处理
            if (callRecord.getStatus().intValue() == StatusEnum.SUCCESS.getValue()) {
                return null;
            }
            //自动外呼修改taskDetail的成功次数
            if (!ObjectUtils.isEmpty(callRecord.getCallTaskDetailId())) {
                CallTaskDetail taskDetail = callTaskDetailMapper.selectByPrimaryKey(CallTaskDetail.builder().id(callRecord.getCallTaskDetailId()).build());
                if (!ObjectUtils.isEmpty(taskDetail)) {
                    taskDetail.setLastCallStatus(callStatus);
                    taskDetail.setUpdateTime(new Date());
                    if (callStatus.intValue() == 1) {
                        // The success count must be non-null. Only status 1 counts as a success,
                        // while every status is stored as the last call status.
                        taskDetail.setCallSuccessCount(taskDetail.getCallSuccessCount().intValue() + 1);
                    }
                    callTaskDetailMapper.updateByPrimaryKeySelective(taskDetail);
                }
            }
        }
        // Returns the new or updated record. Null means the callback was ignored or repeated.
        return item;
    }

    @Override
    public void cancel(CurrentUserInfo currentUser) {
        Long bizId = currentUser.getBizId();
        Long userId = currentUser.getId();
        CallRecordQueryParams queryParams = new CallRecordQueryParams();
        queryParams.setBizId(bizId);
        queryParams.setUserId(userId);
        CallRecord callRecord = callRecordMapper.lastCall(queryParams);
        // With no last call the session id is null, and the release request is still sent.
        Map<String, String> params = getHangupParams(ObjectUtils.isEmpty(callRecord) ? null : callRecord.getApiCallId());
        if (!ObjectUtils.isEmpty(callRecord)) {
            callRecord.setUpdateBy(-1L);
            callRecord.setUpdateTime(new Date());
            // The record is marked canceled before the partner call. A failing release is only
            // logged, so the record stays canceled.
            callRecord.setCanceled(1);
            callRecordMapper.updateByPrimaryKeySelective(callRecord);
        }
        try {
            JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, releaseCall, params);
            log.info("cancel result:{}", jsonObject);
        } catch (Exception e) {
            log.error("ronglian cancel error", e);
        }
    }

    private Map<String, String> getCallParams(CallOutDto callOutDto) {
        Map<String, String> result = new TreeMap<String, String>();
        result.put("tel_a", callOutDto.getUserPhone());
        result.put("tel_b", callOutDto.getPhone());
        result.put("user_number", String.valueOf(callOutDto.getUserId()));
        result.put("call_type", callOutDto.getCallType());
        if (StringUtils.isNotBlank(callOutDto.getSessionId())) {
            result.put("session_id", callOutDto.getSessionId());
        }
        return result;
    }

    private Map<String, String> getHangupParams(String sessionId) {
        // A single session_id entry. A null id is kept in the map, because TreeMap accepts null
        // values.
        Map<String, String> result = new TreeMap<String, String>();
        result.put("session_id", sessionId);
        return result;
    }
}
