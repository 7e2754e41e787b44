/*
 * Manages call members for the supplier whose codes go through the partner service. A code request
 * asks the partner to apply for an extension and marks the phone in Redis for 60 seconds.
 * Validation sends the user's code to the partner and stores the returned extensions on the member
 * row. add and extenCount both read the number quota from the business's call configuration, which
 * callConfig loads from its app binding. Rows are written with updateByPrimaryKeySelective, so
 * fields left null in the builder keep their stored values.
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
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.call.entity.CallMember;
import com.syrizo.scrm.dal.call.entity.CallMemberCriteria;
import com.syrizo.scrm.dal.call.mapper.CallMemberMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class RongYingCallMemberServiceImpl implements CallMemberService {

    private static final Logger log = LoggerFactory.getLogger(RongYingCallMemberServiceImpl.class);

    /**
     * Prepended to every key built from CODE_KEY. ZhongTongCallMemberServiceImpl builds the same
     * key from the same property, so a mark set by either class blocks a code request in the other
     * while it lives.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Value("${app.call.applyExtenUrl}")
    private String applyExtenUrl;

    @Value("${app.call.addMemberUrl}")
    private String addMemberUrl;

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
    private AppBindingsMapper bindingsMapper;

    /**
     * 缓存Key
     */
    private static final String CODE_KEY = "SCRM_BJY_CALL_CODE_KEY_%s";

    /**
     * 验证码60s内有效
     */
    private static final int CODE_CACHE_EXPIRE = 60;

    /**
     * 新增通话成员
     * @param reqDto
     */
    @Override
    public void add(CallMemberDto reqDto) {
        // Only enforces the quota: it throws when the business already has as many member rows as
        // the configured number count, and otherwise returns without writing anything.
        log.info("add reqDto:{}", reqDto);
        Long bizId = reqDto.getBizId();
        CallMemberCriteria userCriteria = new CallMemberCriteria();
        userCriteria.createCriteria().andBizIdEqualTo(bizId);
        int used = callMemberMapper.selectCountByExample(userCriteria);
        CallConfig callConfig = callConfig(bizId);
        Integer numberCount = callConfig.getDoubleCallFeeInfo().getNumberCount();
        // A missing number count is treated as 0, so the check below then rejects every add, even
        // for a business with no members.
        numberCount = Objects.isNull(numberCount) ? 0 : numberCount;
        // used counts every member row of the business, whatever its state; with numberCount 5,
        // used 4 passes and used 5 throws.
        if (used >= numberCount) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "开通号码剩余数量不足,请先删除或开通");
        }
    }

    /**
     * 非已认证手机号修改通话成员
     * @param reqDto
     */
    @Override
    public void mod(CallMemberDto reqDto) {
        log.info("mod reqDto:{}", reqDto);
        String phone = reqDto.getPhone();
        // A phone equal to newPhone returns without writing; phone must be non-null, since equals
        // is called on it.
        if (phone.equals(reqDto.getNewPhone())) {
            return;
        }
        // A new number has not been verified, so the member is switched off and marked
        // unvalidated; its stored extensions stay because the selective update skips null fields.
        CallMember member = CallMember.builder().id(reqDto.getId()).phone(reqDto.getNewPhone())
                .updateBy(reqDto.getUserId()).updateTime(new Date()).enable(0).validate(0).build();
        callMemberMapper.updateByPrimaryKeySelective(member);
    }

    /**
     * 获取验证码
     * @param reqDto
     */
    @Override
    public void code(CallMemberDto reqDto) {
        log.info("code reqDto:{}", reqDto);
        Long bizId = reqDto.getBizId();
        String phone = reqDto.getPhone();
        Long toUserId = reqDto.getToUserId();
        // 校验缓存是否已经存在
        String key = redisKeyPrefix + String.format(CODE_KEY, phone);
        String userName = userMapper.getUserNameByUserId(toUserId);
        // The mark lives 60 seconds, so a second request for the same phone inside that window is
        // refused before any second extension application is sent.
        Object existsVerifyCode = redisTemplate.opsForValue().get(key);
        if (existsVerifyCode != null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "验证码已发送请稍后尝试");
        }
        // 申请分机号
        Map<String, String> params = getApplyExtenParams(phone, toUserId, userName);
        // The partner is asked to apply for an extension for this phone and user; no code is
        // generated or stored here. If the post throws, the mark below is never set and the user
        // can retry at once.
        bjyPartnerService.bjyPost(bizId, applyExtenUrl, params);
        // 标记验证码已发送
        redisTemplate.opsForValue().set(key, "rongying", CODE_CACHE_EXPIRE, TimeUnit.SECONDS);
    }

    /**
     * 校验验证码，保存分机号信息，更新通话成员信息
     * @param reqDto
     */
    @Override
    public void validate(CallMemberDto reqDto) {
        log.info("validate reqDto:{}", reqDto);
        Long bizId = reqDto.getBizId();
        String phone = reqDto.getPhone();
        Long userId = reqDto.getToUserId();
        String code = reqDto.getCode();
        // 校验验证码
        String userName = userMapper.getUserNameByUserId(userId);
        // The code is not compared here; it is sent to the partner together with phone, name and
        // user number.
        Map<String, String> params = getAddMemberParams(phone, userName, userId, code);
        JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, addMemberUrl, params);
        // Both extensions come from the data object of the partner's reply, and they are saved in
        // the same update that enables the member and marks it validated.
        String exten = jsonObject.getJSONObject("data").getString("exten");
        String doubleCallExten = jsonObject.getJSONObject("data").getString("exten_double_call");
        callMemberMapper.updateByPrimaryKeySelective(CallMember.builder().id(reqDto.getId()).updateBy(reqDto.getUserId())
                .updateTime(new Date()).enable(1).validate(1).exten(exten).doubleCallExten(doubleCallExten).build());
    }

    @Override
    public CallExtenCountRespDto extenCount(CallMemberDto reqDto) {
        // Reports the configured number count as total (0 when unset) and the count of all member
        // rows as used; unlike add, it does not throw when used reaches total.
        log.info("extenCount reqDto:{}", reqDto);
        Long bizId = reqDto.getBizId();
        CallMemberCriteria userCriteria = new CallMemberCriteria();
        userCriteria.createCriteria().andBizIdEqualTo(bizId);
        int used = callMemberMapper.selectCountByExample(userCriteria);
        CallConfig callConfig = callConfig(bizId);
        Integer numberCount = callConfig.getDoubleCallFeeInfo().getNumberCount();
        return CallExtenCountRespDto.builder()
                .total(Objects.isNull(numberCount) ? 0 : numberCount)
                .used(used)
                .build();
    }

    /**
     * A missing or closed binding fails the precondition with an IllegalArgumentException, and
     * unreadable JSON becomes a BusinessException; either one aborts the caller before any quota
     * is compared.
     */
    private CallConfig callConfig(Long bizId) {
        AppBindings bindings = bindingsMapper.selectOne(AppBindings.builder().bizId(bizId).appCode(appCode).build());
        Preconditions.checkArgument(bindings != null && bindings.getIsOpen() == 1, "企业尚未开通外呼功能");
        String configJson = bindings.getConfigJson();
        try {
            CallConfig callConfig = JacksonUtil.str2Obj(configJson, CallConfig.class);
            return callConfig;
        } catch (IOException e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "解析外呼配置异常");
        }
    }

    /**
     * 申请分机号参数
     * @return Map<String, String>
     */
    private Map<String, String> getApplyExtenParams(String phone, Long userId, String name) {

        // TreeMap keeps the keys in ascending order (name, phone, user_number), so the map the
        // partner post receives always iterates in that fixed order.
        Map<String, String> result = new TreeMap<>();
        result.put("phone", phone);
        result.put("name", name);
        result.put("user_number", String.valueOf(userId));
        return result;
    }

    /**
     * 新增通话成员（绑定分机号）参数
     * @return Map<String, String>
     */
    private Map<String, String> getAddMemberParams(String phone, String name, Long userId, String code) {

        // Same sorted map as the extension request plus the code key, which sorts first: code,
        // name, phone, user_number.
        Map<String, String> result = new TreeMap<>();
        result.put("phone", phone);
        result.put("name", name);
        result.put("user_number", String.valueOf(userId));
        result.put("code", code);
        return result;
    }



}
