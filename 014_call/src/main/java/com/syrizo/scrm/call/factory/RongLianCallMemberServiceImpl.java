/*
 * Manages the outbound-call members of a business. code() sends an SMS verification code and
 * caches it in Redis, and validate() checks that code, enforces the SIP seat limit and registers
 * the member with the partner API to obtain its extensions. mod() changes a member's phone: a
 * changed phone resets enable and validate to 0, which sends the member back through code() and
 * then validate(). code() and validate() build the Redis key from the same prefix and phone, so
 * both must receive the same phone string. Partner calls go through bjyPost with a TreeMap of
 * parameters, and the response fields data.exten and data.exten_double_call are stored on the
 * member row.
 */
package com.syrizo.scrm.call.factory;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.call.dto.CallConfig;
import com.syrizo.scrm.call.dto.CallExtenCountRespDto;
import com.syrizo.scrm.call.dto.CallMemberDto;
import com.syrizo.scrm.call.enums.ApiTypeEnum;
import com.syrizo.scrm.call.enums.CallOutTypeEnum;
import com.syrizo.scrm.call.utils.CallSmsUtil;
import com.syrizo.scrm.common.utils.VerifyCodeTries;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.call.entity.CallAccountUsing;
import com.syrizo.scrm.dal.call.entity.CallMember;
import com.syrizo.scrm.dal.call.entity.CallMemberCriteria;
import com.syrizo.scrm.dal.call.mapper.CallAccountUsingMapper;
import com.syrizo.scrm.dal.call.mapper.CallMemberMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * describe:融联外呼电话管理
 */
@Service
public class RongLianCallMemberServiceImpl implements CallMemberService {

    private static final Logger log = LoggerFactory.getLogger(RongLianCallMemberServiceImpl.class);

    /**
     * Placed in front of the formatted CODE_KEY, so every verification-code key lives under this
     * prefix.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;
    @Value("${aliyun.sms.scrm.signName}")
    private String signName;
    @Value("${aliyun.sms.verificationCode.templateCode.ad}")
    private String adTemplateCode;
    @Value("${app.call.addMemberUrl}")
    private String addMemberUrl;
    @Value("${app.call.editMemberUrl}")
    private String editMemberUrl;
    @Value("${app.call.appCode}")
    private String appCode;

    @Resource
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private BjyPartnerService bjyPartnerService;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private CallMemberMapper callMemberMapper;
    @Autowired
    private CallAccountUsingMapper callAccountUsingMapper;
    @Autowired
    private AppBindingsMapper bindingsMapper;

    /**
     * SecureRandom supplies the digits of each verification code.
     */
    private Random random = new SecureRandom();

    /**
     * The phone fills the %s, so phone p gives the key prefix + SCRM_BJY_CALL_CODE_KEY_p. There is
     * one pending code per phone, whichever member asks for it.
     */
    private static final String CODE_KEY = "SCRM_BJY_CALL_CODE_KEY_%s";
    /**
     * Counted in minutes. It is the lifetime of a cached code and is also passed to
     * VerifyCodeTries.wrong for the wrong-try counter.
     */
    private static final int CODE_CACHE_EXPIRE = 15;
    /**
     * Maps index j to the digit j, so digit[j] appends the same value as j itself.
     */
    private static final int[] digit = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    @Override
    public void add(CallMemberDto reqDto) {
        log.info("add reqDto:{}", reqDto);
    }

    @Override
    public void mod(CallMemberDto reqDto) {
        log.info("mod reqDto:{}", reqDto);
        Long bizId = reqDto.getBizId();
        String phone = reqDto.getPhone();
        Long userId = reqDto.getToUserId();
        CallMember member = null;
        // A validate value of 1 marks a member that has already been verified. The unboxing needs
        // validate to be non-null.
        if (1 == reqDto.getValidate().intValue()) {
            // 手机号未变且尚无分机号时，重新获取分机号
            if (phone.equals(reqDto.getNewPhone())) {
                // callConfig throws when the business has no open binding. A supplier type other
                // than RONG_LIAN returns at once and leaves the row unchanged.
                CallConfig callConfig = callConfig(bizId);
                if (callConfig.getSupplierType() == null || callConfig.getSupplierType().intValue() != CallOutTypeEnum.RONG_LIAN.getValue()) {
                    return;
                }
                // A member that already has an extension returns here without any database update.
                if (StringUtils.isNotBlank(reqDto.getExten())) {
                    return;
                }
                String userName = userMapper.getUserNameByUserId(userId);
                Map<String, String> params = getAddMemberParams(phone, userName, userId);
                JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, addMemberUrl, params);
                // The response must contain a data object, from which both extension fields are
                // read.
                String exten = jsonObject.getJSONObject("data").getString("exten");
                String doubleCallExten = jsonObject.getJSONObject("data").getString("exten_double_call");
                member = CallMember.builder()
                        .id(reqDto.getId())
                        .phone(reqDto.getNewPhone())
                        .updateBy(userId)
                        .updateTime(new Date())
                        .enable(1)
                        .validate(1)
                        .exten(exten)
                        .doubleCallExten(doubleCallExten)
                        .build();
            } else {
                // When the phone changes, the edit call is sent with the new phone. The member
                // is then reset to enable 0 and validate 0, so the new number must go through
                // code() and validate() again.
                Map<String, String> params = getModMemberParams(reqDto.getNewPhone(), userId);
                // The edit response is not read. Only the local row is changed afterwards.
                bjyPartnerService.bjyPost(bizId, editMemberUrl, params);
                member = CallMember.builder()
                        .id(reqDto.getId())
                        .phone(reqDto.getNewPhone())
                        .updateBy(reqDto.getUserId())
                        .updateTime(new Date())
                        .enable(0)
                        .validate(0)
                        .build();
            }
        } else {
            // A member that has not been validated gets no partner call. Only the new phone is
            // stored and both flags are reset to 0.
            member = CallMember.builder()
                    .id(reqDto.getId())
                    .phone(reqDto.getNewPhone())
                    .updateBy(reqDto.getUserId())
                    .updateTime(new Date())
                    .enable(0)
                    .validate(0)
                    .build();
        }
        // The selective update writes only non-null fields, so the branches that reset the flags
        // leave the stored extensions as they were.
        callMemberMapper.updateByPrimaryKeySelective(member);
    }

    @Override
    public void code(CallMemberDto reqDto) {
        log.info("code reqDto:{}", reqDto);
        String phone = reqDto.getPhone();
        String key = redisKeyPrefix + String.format(CODE_KEY, phone);
        Object existsVerifyCode = redisTemplate.opsForValue().get(key);
        // While a code is still cached, which lasts up to 15 minutes, a new request for the same
        // phone is rejected.
        if (existsVerifyCode != null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "验证码已发送请稍后尝试");
        }
        String verifyCode = getVerifyCode();
        // The code is inserted without quotes, so the template receives a JSON number.
        // getVerifyCode never starts with 0, so the six digits keep their value.
        String params = "{\"code\":" + verifyCode + "}";
        boolean result = CallSmsUtil.sendSms(phone, signName, adTemplateCode, params);
        if (result) {
            // The code is cached only when the SMS was sent. After a failed send no key exists, so
            // the caller can request another code at once.
            redisTemplate.opsForValue().set(key, verifyCode, CODE_CACHE_EXPIRE, TimeUnit.MINUTES);
            // A fresh code starts with its wrong-try counter cleared.
            VerifyCodeTries.reset(redisTemplate, key);
        }
        log.info("发送短信验证码,mobile:{}, result:{}", phone, result);
    }

    @Override
    public void validate(CallMemberDto reqDto) {
        log.info("validate reqDto:{}", reqDto);
        Long bizId = reqDto.getBizId();
        String phone = reqDto.getPhone();
        Long userId = reqDto.getToUserId();
        String key = redisKeyPrefix + String.format(CODE_KEY, phone);
        Object cache = redisTemplate.opsForValue().get(key);
        // A missing or expired code fails here with IllegalArgumentException, before any
        // comparison is made.
        Preconditions.checkArgument(!ObjectUtils.isEmpty(cache), "请先获取验证码");
        String cacheCode = String.valueOf(cache);
        // The cached value is compared as a string. A null code from the request therefore never
        // matches. Wrong codes are counted; the VerifyCodeTries.MAX_TRIES-th drops the code. A code that
        // passed is dropped at the end, so it is used only once.
        if (!cacheCode.equals(reqDto.getCode())) {
            // The wrong try is counted before the check below throws. Reversing the order would
            // leave failed attempts uncounted.
            VerifyCodeTries.wrong(redisTemplate, key, CODE_CACHE_EXPIRE);
        }
        Preconditions.checkArgument(cacheCode.equals(reqDto.getCode()), "验证码错误");
        CallMember member = callMemberMapper.selectOne(CallMember.builder().id(reqDto.getId()).build());
        // The seat limit is checked only for a member that has neither extension yet.
        // Re-validating a member that already has one does not take a seat.
        if (member != null && (StringUtils.isBlank(member.getExten()) && StringUtils.isBlank(member.getDoubleCallExten()))) {
            // 走自己环境判断座席资源
            CallMemberCriteria userCriteria = new CallMemberCriteria();
            // Counts the business's members whose exten is not the empty string, which is the
            // number of seats already used.
            userCriteria.createCriteria().andBizIdEqualTo(bizId).andExtenNotEqualTo("");
            int used = callMemberMapper.selectCountByExample(userCriteria);
            CallAccountUsing using = callAccountUsingMapper.selectOne(CallAccountUsing.builder()
                    .bizId(bizId).wayType(ApiTypeEnum.SIP.getValue())
                    .build());
            // Without a SIP account row no limit is applied. With 5 open seats and 5 used, 5 > 5
            // is false and the request is rejected.
            if (using != null) {
                Preconditions.checkArgument(using.getOpenSeatCount().intValue() > used, "坐席数量不足，请先开通坐席");
            }
        }
        String userName = userMapper.getUserNameByUserId(userId);
        Map<String, String> params = getAddMemberParams(phone, userName, userId);
        JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, addMemberUrl, params);
        String exten = jsonObject.getJSONObject("data").getString("exten");
        String doubleCallExten = jsonObject.getJSONObject("data").getString("exten_double_call");
        callMemberMapper.updateByPrimaryKeySelective(CallMember.builder()
                .id(reqDto.getId())
                .updateBy(reqDto.getUserId())
                .updateTime(new Date())
                .enable(1)
                .validate(1)
                .exten(exten)
                .doubleCallExten(doubleCallExten)
                .build());
        // The code is removed only after the member row has been updated, so a code that passed
        // cannot be used again.
        VerifyCodeTries.drop(redisTemplate, key);
    }

    @Override
    public CallExtenCountRespDto extenCount(CallMemberDto reqDto) {
        log.info("extenCount reqDto:{}", reqDto);
        Long bizId = reqDto.getBizId();
        // 已配坐席数
        CallMemberCriteria userCriteria = new CallMemberCriteria();
        userCriteria.createCriteria().andBizIdEqualTo(bizId).andExtenNotEqualTo("");
        int used = callMemberMapper.selectCountByExample(userCriteria);
        CallAccountUsing using = callAccountUsingMapper.selectOne(CallAccountUsing.builder()
                .bizId(bizId).wayType(ApiTypeEnum.SIP.getValue())
                .build());
        CallAccountUsing doubleUsing = callAccountUsingMapper.selectOne(CallAccountUsing.builder()
                .bizId(bizId).wayType(ApiTypeEnum.LOCAL.getValue())
                .build());
        return CallExtenCountRespDto.builder()
                .total(using == null ? 0 : using.getOpenSeatCount().intValue())
                .doubleTotal(doubleUsing == null ? 0 : doubleUsing.getOpenSeatCount().intValue())
                .used(used)
                .build();
    }

    /**
     * Reads the business's binding for appCode and parses its configJson into CallConfig. A
     * binding that is missing or not open, or JSON that fails to parse, becomes an exception.
     */
    private CallConfig callConfig(Long bizId) {
        AppBindings bindings = bindingsMapper.selectOne(AppBindings.builder().bizId(bizId).appCode(appCode).build());
        // 企业开通情况
        Preconditions.checkArgument(bindings != null && bindings.getIsOpen().intValue() == 1, "企业尚未开通外呼功能");
        String configJson = bindings.getConfigJson();
        try {
            CallConfig callConfig = JacksonUtil.str2Obj(configJson, CallConfig.class);
            return callConfig;
        } catch (IOException e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "解析外呼配置异常");
        }
    }

    /**
     * Builds six random digits. A 0 drawn for the first position becomes 1, so that position is 1
     * with probability 2/10. For example, draws 0,4,7,1,9,3 give "147193".
     */
    private String getVerifyCode() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            int j = random.nextInt(10);
            if (i == 0 && j == 0) {
                j = 1;
            }
            stringBuilder.append(digit[j]);
        }

        return stringBuilder.toString();
    }

    private Map<String, String> getAddMemberParams(String phone, String name, Long userId) {
        // TreeMap yields the keys in sorted order: name, phone, user_number.
        Map<String, String> result = new TreeMap<String, String>();
        result.put("phone", phone);
        result.put("name", name);
        result.put("user_number", String.valueOf(userId));
        return result;
    }

    /**
     * Same as the add parameters but without a name, so the edit request sends only the phone and
     * user_number.
     */
    private Map<String, String> getModMemberParams(String newPhone, Long userId) {
        Map<String, String> result = new TreeMap<String, String>();
        result.put("phone", newPhone);
        result.put("user_number", String.valueOf(userId));
        return result;
    }
}
