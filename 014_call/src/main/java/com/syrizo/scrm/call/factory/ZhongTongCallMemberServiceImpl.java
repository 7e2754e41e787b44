/*
 * Manages call members for the supplier whose verification codes are generated and texted by this
 * service. code creates a six-digit code, sends it by SMS and stores it in Redis for 15 minutes.
 * validate compares the user's entry with that stored value, checks the SIP seat quota, then binds
 * the phone through the partner's add-member endpoint and saves the returned extensions. mod
 * chooses between rebinding, editing the partner-side member or only resetting the local row,
 * depending on the validated flag and whether the number changed. Seat totals come from call
 * account usage rows; callConfig is read only for the supplier type.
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

@Service
public class ZhongTongCallMemberServiceImpl implements CallMemberService {

    private static final Logger log = LoggerFactory.getLogger(ZhongTongCallMemberServiceImpl.class);

    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    /**
     * 签名
     */
    @Value("${aliyun.sms.scrm.signName}")
    private String signName;

    /**
     * 模板CODE
     */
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
     * SecureRandom supplies the code digits, so codes come from a cryptographic generator.
     */
    private Random random = new SecureRandom();

    /**
     * 缓存Key
     */
    private static final String CODE_KEY = "SCRM_BJY_CALL_CODE_KEY_%s";
    /**
     * 验证码15分钟内有效
     */
    private static final int CODE_CACHE_EXPIRE = 15;

    /**
     * Maps each index to the same digit, so digit[j] appends j itself.
     */
    private static final int[] digit = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    /**
     * 新增通话成员
     * @param reqDto
     */
    @Override
    public void add(CallMemberDto reqDto) {
        // No quota check or write happens here; seats are checked later in validate, and only for
        // members that have no extensions yet.
        log.info("add reqDto:{}", reqDto);
    }

    /**
     * 修改通话成员
     * @param reqDto
     */
    @Override
    public void mod(CallMemberDto reqDto) {
        log.info("mod reqDto:{}", reqDto);
        Long bizId = reqDto.getBizId();
        String phone = reqDto.getPhone();
        Long userId = reqDto.getToUserId();
        CallMember member = null;
        // Three outcomes. A validated member with an unchanged number is rebound, but only when
        // the supplier is ZHONG_TONG and the request carries no extension. A validated member with
        // a new number has its partner-side record edited and its row reset. An unvalidated member
        // just gets the new number and the reset.
        if (1 == reqDto.getValidate().intValue()) {
            if (phone.equals(reqDto.getNewPhone())) {
                // 账号更新绑定子账号
                CallConfig callConfig = callConfig(bizId);
                // Returns without writing when the supplier type is missing or not ZHONG_TONG, or
                // when the request already has an extension, so an already-bound member is not
                // sent to the partner again.
                if (callConfig.getSupplierType() == null || callConfig.getSupplierType() != CallOutTypeEnum.ZHONG_TONG.getValue()
                        || !StringUtils.isBlank(reqDto.getExten())) {
                    return;
                }
                String userName = userMapper.getUserNameByUserId(userId);
                Map<String, String> params = getAddMemberParams(phone, userName, userId);
                // Both extensions come from the reply's data object and are saved with the member
                // enabled and validated; the phone written equals the current one.
                JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, addMemberUrl, params);
                String exten = jsonObject.getJSONObject("data").getString("exten");
                String doubleCallExten = jsonObject.getJSONObject("data").getString("exten_double_call");
                // 该手机号已经验证，直接更新数据
                member = CallMember.builder().id(reqDto.getId()).phone(reqDto.getNewPhone()).updateBy(userId).updateTime(new Date())
                        .enable(1).validate(1).exten(exten).doubleCallExten(doubleCallExten).build();
            } else {
                // 账号变更，更新绑定子账号
                Map<String, String> params = getModMemberParams(reqDto.getNewPhone(), userId);
                bjyPartnerService.bjyPost(bizId, editMemberUrl, params);
                // 非已认证手机号修改后需重新进行验证绑定
                member = CallMember.builder().id(reqDto.getId()).phone(reqDto.getNewPhone()).updateBy(reqDto.getUserId())
                        .updateTime(new Date()).enable(0).validate(0).build();
            }
        } else {
            // No partner call is made for an unvalidated member; only the number and the reset
            // flags change, and the stored extensions stay because the selective update skips null
            // fields.
            member = CallMember.builder().id(reqDto.getId()).phone(reqDto.getNewPhone()).updateBy(reqDto.getUserId())
                    .updateTime(new Date()).enable(0).validate(0).build();
        }
        callMemberMapper.updateByPrimaryKeySelective(member);
    }

    /**
     * 获取新手机验证码
     * @param reqDto
     */
    @Override
    public void code(CallMemberDto reqDto) {
        log.info("code reqDto:{}", reqDto);
        String phone = reqDto.getPhone();
        // 校验缓存是否已经存在
        String key = redisKeyPrefix + String.format(CODE_KEY, phone);
        // Any live value, including an unused code, blocks a new send for the same phone until it
        // expires after 15 minutes or validate drops it.
        Object existsVerifyCode = redisTemplate.opsForValue().get(key);
        if (existsVerifyCode != null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "验证码已发送请稍后尝试");
        }

        String verifyCode = getVerifyCode();
        // The code is inserted unquoted, which gives a JSON number; this works because
        // getVerifyCode never starts with 0, e.g. 407215 yields {"code":407215}.
        String params = "{\"code\":" + verifyCode + "}";
        boolean result = CallSmsUtil.sendSms(phone, signName, adTemplateCode, params);

        // The code is cached only when the SMS is reported sent, so a failed send leaves no key
        // and the user may request again at once; each new code also resets the try counter.
        if (result) {
            // 缓存验证码
            redisTemplate.opsForValue().set(key, verifyCode, CODE_CACHE_EXPIRE, TimeUnit.MINUTES);
            VerifyCodeTries.reset(redisTemplate, key);
        }
        log.info("发送短信验证码,mobile:{}, result:{}", phone, result);
    }

    /**
     * 校验手机验证码，新增到子账号信息，关联手机号及更新分机号信息
     * @param reqDto
     */
    @Override
    public void validate(CallMemberDto reqDto) {
        log.info("validate reqDto:{}", reqDto);
        Long bizId = reqDto.getBizId();
        String phone = reqDto.getPhone();
        Long userId = reqDto.getToUserId();
        // 校验验证码
        String key = redisKeyPrefix + String.format(CODE_KEY, phone);
        Object cache = redisTemplate.opsForValue().get(key);
        // A missing or expired code fails here with the message asking the user to request a code
        // first.
        Preconditions.checkArgument(!ObjectUtils.isEmpty(cache), "请先获取验证码");
        String cacheCode = String.valueOf(cache);

        // Wrong codes are counted; the VerifyCodeTries.MAX_TRIES-th wrong code drops the code, so a new one
        // must be requested. A code that passed is dropped at the end, so it is used only once.
        if (!cacheCode.equals(reqDto.getCode())) {
            VerifyCodeTries.wrong(redisTemplate, key, CODE_CACHE_EXPIRE);
        }
        // The wrong attempt is recorded before this check, so it is counted before the
        // IllegalArgumentException ends the call.
        Preconditions.checkArgument(cacheCode.equals(reqDto.getCode()), "验证码错误");

        // The member lookup decides whether this validation uses a seat: only a row with both
        // extensions blank is checked against the quota, and a missing row skips the check.
        CallMember member = callMemberMapper.selectOne(CallMember.builder().id(reqDto.getId()).build());
        // 空号码本次更新才进行坐席数量校验
        if (member != null && StringUtils.isBlank(member.getExten()) && StringUtils.isBlank(member.getDoubleCallExten())) {
            // 坐席数量检查
            CallMemberCriteria userCriteria = new CallMemberCriteria();
            userCriteria.createCriteria().andBizIdEqualTo(bizId).andExtenNotEqualTo("");
            // used counts the business's members whose extension is not empty; with 3 open SIP
            // seats, used 2 passes and used 3 fails. With no SIP usage row, no limit applies.
            int used = callMemberMapper.selectCountByExample(userCriteria);
            CallAccountUsing using = callAccountUsingMapper
                    .selectOne(CallAccountUsing.builder().bizId(bizId).wayType(ApiTypeEnum.SIP.getValue()).build());
            if (using != null) {
                Preconditions.checkArgument(using.getOpenSeatCount() > used, "坐席数量不足，请先开通坐席");
            }
        }
        // 校验通过后，关联手机号，绑定子账号
        String userName = userMapper.getUserNameByUserId(userId);
        Map<String, String> params = getAddMemberParams(phone, userName, userId);
        // Binding happens only after the code and seat checks pass, and the key is dropped last,
        // so if the post or update throws, the code stays usable for another try.
        JSONObject jsonObject = bjyPartnerService.bjyPost(bizId, addMemberUrl, params);
        String exten = jsonObject.getJSONObject("data").getString("exten");
        String doubleCallExten = jsonObject.getJSONObject("data").getString("exten_double_call");
        callMemberMapper.updateByPrimaryKeySelective(CallMember.builder().id(reqDto.getId()).updateBy(reqDto.getUserId())
                .updateTime(new Date()).enable(1).validate(1).exten(exten).doubleCallExten(doubleCallExten).build());
        VerifyCodeTries.drop(redisTemplate, key);
    }

    /**
     * 坐席数量统计
     * @param reqDto
     */
    @Override
    public CallExtenCountRespDto extenCount(CallMemberDto reqDto) {
        // Uses the same used count that validate checks against. total and doubleTotal come from
        // the SIP and LOCAL usage rows, each 0 when its row is missing.
        log.info("extenCount reqDto:{}", reqDto);
        Long bizId = reqDto.getBizId();
        CallMemberCriteria userCriteria = new CallMemberCriteria();
        userCriteria.createCriteria().andBizIdEqualTo(bizId).andExtenNotEqualTo("");
        int used = callMemberMapper.selectCountByExample(userCriteria);
        // 单呼
        CallAccountUsing using = callAccountUsingMapper
                .selectOne(CallAccountUsing.builder().bizId(bizId).wayType(ApiTypeEnum.SIP.getValue()).build());
        // 双呼
        CallAccountUsing doubleUsing = callAccountUsingMapper
                .selectOne(CallAccountUsing.builder().bizId(bizId).wayType(ApiTypeEnum.LOCAL.getValue()).build());
        return CallExtenCountRespDto.builder()
                .total(using == null ? 0 : using.getOpenSeatCount())
                .doubleTotal(doubleUsing == null ? 0 : doubleUsing.getOpenSeatCount())
                .used(used)
                .build();
    }

    /**
     * A missing or closed binding fails the precondition, and unreadable JSON becomes a
     * BusinessException. Only mod calls this, and only for a validated member whose number is
     * unchanged.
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
     * 获取6位数字验证码
     * @return 验证码
     */
    private String getVerifyCode() {
        StringBuilder stringBuilder = new StringBuilder();
        // Six draws from 0 to 9, where a 0 in the first position becomes 1. Codes therefore lie
        // between 100000 and 999999 and start with 1 twice as often as with any other digit; draws
        // 0,4,7,2,1,5 give 147215.
        for (int i = 0; i < 6; i++) {
            int j = random.nextInt(10);
            if (i == 0 && j == 0) {
                j = 1;
            }
            stringBuilder.append(digit[j]);
        }
        return stringBuilder.toString();
    }

    /**
     * 新增通话成员（绑定子账号）参数
     * @return Map<String, String>
     */
    private Map<String, String> getAddMemberParams(String newPhone, String name, Long userId) {
        // Sorted map without a code (name, phone, user_number); the phone passed is the one being
        // bound.
        Map<String, String> result = new TreeMap<>();
        result.put("phone", newPhone);
        result.put("name", name);
        result.put("user_number", String.valueOf(userId));
        return result;
    }

    /**
     * 编辑已绑定登记手机号对应的通话成员信息参数
     * @return Map<String, String>
     */
    private Map<String, String> getModMemberParams(String newPhone, Long userId) {
        // An edit sends only phone and user_number, in that sorted order, with the phone being the
        // new number.
        Map<String, String> result = new TreeMap<>();
        result.put("phone", newPhone);
        result.put("user_number", String.valueOf(userId));
        return result;
    }



}
