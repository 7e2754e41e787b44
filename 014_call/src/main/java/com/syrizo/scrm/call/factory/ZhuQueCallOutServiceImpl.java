/*
 * Places, cancels and receives status callbacks for ZHU_QUE calls through the partner post
 * service. call sends the employee's own phone as tel_a rather than a member extension. In LOCAL
 * (double-call) mode the callee must pass MobileUtils.isPhone; otherwise a seat session id is
 * required and forwarded. cancel flags the user's last call record as canceled, saves it, then
 * posts a hangup for its session and only logs failures.
 */
package com.syrizo.scrm.call.factory;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.call.dto.CallOutDto;
import com.syrizo.scrm.call.dto.req.CallBackReqDto;
import com.syrizo.scrm.call.enums.ApiTypeEnum;
import com.syrizo.scrm.call.enums.CallOutTypeEnum;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.call.dto.CallRecordQueryParams;
import com.syrizo.scrm.dal.call.entity.CallRecord;
import com.syrizo.scrm.dal.call.mapper.CallRecordMapper;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 朱雀外呼服务：经合作方接口以员工手机号（非双呼模式带坐席会话）发起呼叫
 */
@Service
public class ZhuQueCallOutServiceImpl implements CallOutService {

    private static final Logger log = LoggerFactory.getLogger(ZhuQueCallOutServiceImpl.class);

    @Value("${app.call.zhuque.callUrl}")
    private String callUrl;
    @Value("${app.call.zhuque.hangupUrl}")
    private String hangupUrl;

    @Autowired
    private BjyPartnerService bjyPartnerService;
    @Autowired
    private CallRecordMapper callRecordMapper;
    /**
     * 回调经合作方转成统一格式，与容联的处理相同
     */
    @Autowired
    private RongLianCallOutServiceImpl ronglian;

    @Override
    public Integer getCallOutType() {
        return CallOutTypeEnum.ZHU_QUE.getValue();
    }

    @Override
    public String call(CallOutDto callOutDto) {
        Long bizId = callOutDto.getBizId();
        log.info("call callOutDto:{}, bizId:{}", callOutDto, bizId);
        // Checked before the parameters are built, since the later equals call on the call type
        // would throw on null.
        Preconditions.checkArgument(StringUtils.isNotBlank(callOutDto.getCallType()), "外呼模式不能为空");
        Map<String, String> params = new TreeMap<>();
        params.put("tel_a", callOutDto.getUserPhone());
        params.put("tel_b", callOutDto.getPhone());
        params.put("user_number", String.valueOf(callOutDto.getUserId()));
        params.put("call_type", callOutDto.getCallType());
        // Example: a LOCAL call to an 11-digit mobile sends four keys; any other type also sends
        // session_id, and a blank session id fails before the post.
        if (callOutDto.getCallType().equals(ApiTypeEnum.LOCAL.getName())) {
            Preconditions.checkArgument(MobileUtils.isPhone(callOutDto.getPhone()), "请输入11位手机号");
        } else {
            Preconditions.checkArgument(StringUtils.isNotBlank(callOutDto.getSessionId()), "sessionId不能为空");
            params.put("session_id", callOutDto.getSessionId());
        }
        // The session_id read from the response's data object becomes the call id that cancel
        // later posts back.
        JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, callUrl, params);
        return jsonObject.getJSONObject("data").getString("session_id");
    }

    @Override
    public CallRecord callback(CallBackReqDto reqDto) {
        return ronglian.callback(reqDto);
    }

    @Override
    public void cancel(CurrentUserInfo currentUser) {
        Long bizId = currentUser.getBizId();
        CallRecordQueryParams queryParams = new CallRecordQueryParams();
        queryParams.setBizId(bizId);
        queryParams.setUserId(currentUser.getId());
        // With no record found the method returns and no hangup is sent.
        CallRecord callRecord = callRecordMapper.lastCall(queryParams);
        if (callRecord == null) {
            return;
        }
        // Saved, with updater -1, before the hangup post, so the canceled flag stays even if the
        // supplier request fails.
        callRecord.setUpdateBy(-1L);
        callRecord.setUpdateTime(new Date());
        callRecord.setCanceled(1);
        callRecordMapper.updateByPrimaryKeySelective(callRecord);
        Map<String, String> params = new TreeMap<>();
        params.put("session_id", callRecord.getApiCallId());
        // Any exception from the hangup post is logged and not rethrown.
        try {
            log.info("cancel result:{}", bjyPartnerService.bjyPost(bizId, hangupUrl, params));
        } catch (Exception e) {
            log.error("zhuque cancel error", e);
        }
    }
}
