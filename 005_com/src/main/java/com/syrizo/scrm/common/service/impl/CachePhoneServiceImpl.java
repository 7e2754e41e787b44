/*
 * Stores a filtered list of customer phone and name pairs in Redis under a freshly generated
 * number, and lets callers read back or delete that list by the number. The phone-only and
 * customer overloads all funnel into setCustomers, which skips blanks and duplicates, validates
 * each phone, writes the list as JSON with a one-hour expiry and returns the number with the
 * stored count. getCustomer and deleteCustomerCache rebuild the same key from redisKeyPrefix and
 * BATCH_KEY, so all three must keep using the same key format.
 */
package com.syrizo.scrm.common.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.service.CachePhoneService;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.service.dto.resp.BatchPhoneDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.MobileUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * <p>
 *   批量同步信息缓存手机号
 * </p>
 *
 */
@Service
public class CachePhoneServiceImpl implements CachePhoneService {
    private static final Logger log = LoggerFactory.getLogger(CachePhoneServiceImpl.class);

    /**
     * Configured prefix put in front of every formatted batch key; writes and reads only meet if
     * it stays the same between them.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Resource
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private IdGen idGen;

    /**
     * redis过期时间，单位小时
     */
    private static final int TOKEN_CACHE_EXPIRE = 1;

    /**
     * 批量缓存key格式
     */
    private static final String BATCH_KEY = "SCRM_BJY_BATCH_KEY_%s";

    public BatchPhoneDto batchIdByCustomer(List<CustomerDto> customers){
        return setCustomers(customers);
    }

    public BatchPhoneDto batchIdByCustomer(CustomerDto customer){
        return setCustomers(Lists.newArrayList(customer));
    }

    /**
     * Throws BusinessException when the key is absent, which includes an entry past its one-hour
     * expiry, and when the JSON cannot be parsed; the returned objects carry only phone and name.
     */
    public List<CustomerDto> getCustomer(String num) {
        String key = redisKeyPrefix + String.format(BATCH_KEY, num);
        Object customer = redisTemplate.opsForValue().get(key);
        if (ObjectUtils.isEmpty(customer)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "客户数据为空");
        }
        try {
            // setCustomers stores a JSON string, so toString yields that text for parsing.
            return JacksonUtil.str2List(customer.toString(), CustomerDto.class);
        } catch (IOException e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "获取客户异常");
        }
    }

    /**
     * A Redis failure is only logged and not rethrown, so callers continue and the entry stays
     * until it expires.
     */
    public void deleteCustomerCache(String num) {
        String key = redisKeyPrefix + String.format(BATCH_KEY, num);
        try {
            redisTemplate.delete(key);
        } catch (Exception e) {
            log.error("删除用户缓存信息失败：key {}", key);
        }
    }

    public BatchPhoneDto batchIdByPhone(String phone){
        return setPhone(Lists.newArrayList(phone));
    }

    public BatchPhoneDto batchIdByPhone(List<String> phones){
        return setPhone(phones);
    }
    
    /**
     * Each phone becomes a CustomerDto with a null name; blank and repeated phones are dropped
     * later in setCustomers.
     */
    private BatchPhoneDto setPhone(List<String> phones){
        List<CustomerDto> customers = Lists.newArrayListWithExpectedSize(phones.size());
        for(String phone : phones){
            CustomerDto reqDto = new CustomerDto();
            reqDto.setPhone(phone);
            customers.add(reqDto);
        }
        return setCustomers(customers);
    }

    /**
     * Returns the generated number and the count of entries actually stored, which can be smaller
     * than the input size.
     */
    private BatchPhoneDto setCustomers(List<CustomerDto> customers) {
        List<CustomerDto> reqDtos = Lists.newArrayList();
        Set<String> phones = Sets.newHashSet();
        for (CustomerDto customer : customers) {
            // Blank phones are skipped silently rather than rejected.
            if(StringUtils.isBlank(customer.getPhone())){
                continue;
            }
            // Set.add returns false for a phone already seen, so the first occurrence wins, e.g.
            // two entries with the same phone named "Li" then "Wang" keep only "Li".
            if(!phones.add(customer.getPhone())){
                continue;
            }
            // The first phone that fails MobileUtils.isPhone throws IllegalArgumentException and
            // aborts the whole batch before anything is written.
            Preconditions.checkArgument(MobileUtils.isPhone(customer.getPhone()), "手机号不规范");
            // Only phone and name are copied; any other fields of the input are not stored.
            CustomerDto reqDto = new CustomerDto();
            reqDto.setPhone(customer.getPhone());
            reqDto.setName(customer.getName());
            reqDtos.add(reqDto);
        }
        // Reached when every input was blank or repeated, including an empty input list.
        if(CollectionUtils.isEmpty(reqDtos)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "客户数据为空");
        }

        String num = idGen.getNum();
        String key = redisKeyPrefix + String.format(BATCH_KEY, num);
        // Expiry is TOKEN_CACHE_EXPIRE hours, i.e. one hour, after which getCustomer reports the
        // data as empty.
        redisTemplate.opsForValue().set(key, JacksonUtil.obj2Str(reqDtos), TOKEN_CACHE_EXPIRE, TimeUnit.HOURS);

        return new BatchPhoneDto(num, reqDtos.size());
    }
}
