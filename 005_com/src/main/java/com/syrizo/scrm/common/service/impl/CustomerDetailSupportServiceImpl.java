/*
 * Enriches customer records with CRM lead and customer-center data, matched by phone number, for a
 * business (bizId) that has CRM turned on. Both public methods follow the same lookup path. They
 * fetch the business, query leads by corp id and mobiles, map each mobile to a customer number,
 * and load customer details for those numbers; if that last lookup throws, they fall back to an
 * empty detail map. setCustomerDetailParams writes the results into the caller's objects by
 * reflection and blanks their phone field, while leadsDtoList returns one new ScrmLeadsDto per
 * input mobile.
 */
package com.syrizo.scrm.common.service.impl;

import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.service.CustomerDetailSupportService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.dto.ScrmLeadsDto;
import com.syrizo.scrm.common.service.dto.resp.BizSimpleDto;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class CustomerDetailSupportServiceImpl implements CustomerDetailSupportService {
    private static final Logger log = LoggerFactory.getLogger(CustomerDetailSupportServiceImpl.class);
    @Autowired
    private CrmLeadsService crmLeadsService;
    @Autowired
    private ScrmBizService scrmBizService;
    @Autowired
    private CcCustomerDetailService ccCustomerDetailService;
    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    /**
     * Mutates every element of list in place and treats all elements as having the field layout of
     * the first one. The fields phone, crmCustomerName, customerNum, leadsNum and productLineNum
     * must be declared either on the element's own class or, when crmCustomerName sits on the
     * direct superclass, on that superclass; otherwise a BusinessException is thrown.
     */
    @Override
    public void setCustomerDetailParams(Long bizId, List<String> mobiles, List<?> list) {
        log.info("CustomerDetailSupport setCustomerDetailParams, bizId:{}, mobiles:{}", bizId, mobiles);
        Map<String, CrmLeadsInfoResp> mobileMap = Maps.newHashMap();
        Map<String, CrmLeadsInfoResp> mobile1Map = Maps.newHashMap();
        BizSimpleDto biz = scrmBizService.getById(bizId);
        // Returns without touching list when there are no mobiles, the business has CRM switched
        // off (isOpenCrm 0) or the list is empty.
        if (CollectionUtils.isEmpty(mobiles) || biz.getIsOpenCrm() == 0 || CollectionUtils.isEmpty(list)) {
            return;
        }
        CrmLeadsInfoReq req = new CrmLeadsInfoReq();
        req.setCorpId(biz.getCorpId());
        req.setMobiles(mobiles);
        List<CrmLeadsInfoResp> leadsList = crmLeadsService.getLeadsList(req);
        //使用中台客户信息查询
        Map<String, String> map = Maps.newHashMap();
        Map<String, CustomerDetailResp> customerDetailMap;
        // map is assigned before the detail query, so if only queryCustomerDetails throws, the
        // phone-to-customerNum mapping is still used below while the detail map stays empty.
        try {
            //获取phone和customerNum的映射
            map = ccCustomerNumService.batchGetCustomerNumByMobile(bizId, mobiles);
            List<CustomerDetailResp> respList = ccCustomerDetailService.queryCustomerDetails(bizId, map.values());
            // On duplicate customer numbers the first detail wins; the lead maps below use the
            // same keep-first merge.
            customerDetailMap = respList.stream()
                    .collect(Collectors.toMap(CustomerDetailResp::getCustomerNum,
                            Function.identity(), (k, v) -> k));
        } catch (Exception e) {
            log.error("queryCustomerDetails error", e);
            customerDetailMap = Maps.newHashMap();
        }
        if (!CollectionUtils.isEmpty(leadsList)) {
            mobileMap = leadsList.stream()
                    .collect(Collectors.toMap(CrmLeadsInfoResp::getMobile,
                            Function.identity(), (k, v) -> k));
            // Secondary numbers are indexed separately and blank ones are skipped, so a phone is
            // matched on a lead's primary mobile first and only then on its mobile1.
            mobile1Map = leadsList.stream()
                    .filter(item -> !StringUtils.isEmpty(item.getMobile1()))
                    .collect(Collectors.toMap(CrmLeadsInfoResp::getMobile1,
                            Function.identity(), (k, v) -> k));
        }

        //可能有子类继承，检测父类class
        Class<?> aClass = list.get(0).getClass();
        // Only the direct superclass is checked. If it declares crmCustomerName, all five fields
        // are read from it; otherwise they are read from the element's own class. getDeclaredField
        // does not see fields declared further up the hierarchy.
        Class<?> superclass = aClass.getSuperclass();
        Field[] superclassDeclaredFields = superclass.getDeclaredFields();

        log.info("CustomerDetailSupport setCustomerDetailParams, super declaredFields:{}", superclassDeclaredFields);

        Field[] declaredFields = aClass.getDeclaredFields();

        log.info("CustomerDetailSupport setCustomerDetailParams, declaredFields:{}", declaredFields);

        boolean inSuper = false;
        for (Field field : superclassDeclaredFields) {
            if (field.getName().equals("crmCustomerName")) {
                inSuper = true;
                break;
            }
        }

        Class<?> finalClass = superclass;

        if (!inSuper) {
            finalClass = aClass;
        }
        for (Object obj : list) {
            try {
                Field phone = finalClass.getDeclaredField("phone");
                Field crmCustomerName = finalClass.getDeclaredField("crmCustomerName");
                Field customerNum = finalClass.getDeclaredField("customerNum");
                Field leadsNum = finalClass.getDeclaredField("leadsNum");
                Field productLineNum = finalClass.getDeclaredField("productLineNum");
                phone.setAccessible(true);
                crmCustomerName.setAccessible(true);
                customerNum.setAccessible(true);
                leadsNum.setAccessible(true);
                productLineNum.setAccessible(true);
                CrmLeadsInfoResp crmLeadsInfoResp;
                // A phone with no lead match gets an empty CrmLeadsInfoResp, whose customer number
                // then comes from map. Example: phone p1 is no lead's mobile but is lead L's
                // mobile1, L has no customerNum, and p1 maps to C1; L gets C1 and the name is read
                // from the C1 detail. The number is written into the shared lead object, so later
                // elements matching the same lead see it already filled.
                if (mobileMap.containsKey(phone.get(obj))) {
                    crmLeadsInfoResp = mobileMap.getOrDefault(phone.get(obj), new CrmLeadsInfoResp());
                } else {
                    crmLeadsInfoResp = mobile1Map.getOrDefault(phone.get(obj), new CrmLeadsInfoResp());
                }
                if (crmLeadsInfoResp == null) {
                    crmLeadsInfoResp = new CrmLeadsInfoResp();
                } else if (StringUtils.isEmpty(crmLeadsInfoResp.getCustomerNum())) {
                    crmLeadsInfoResp.setCustomerNum(map.get(phone.get(obj)));
                }
                // The phone is cleared only after every lookup that reads it; moving this line
                // earlier would make every lookup miss.
                phone.set(obj, "");
                // The lead's own name is used only when no customer details were loaded at all.
                // Once any detail exists, an element whose customer number has no detail gets the
                // name of a newly built CustomerDetailResp rather than the lead name.
                if (MapUtils.isEmpty(customerDetailMap)) {
                    crmCustomerName.set(obj, crmLeadsInfoResp.getName());
                } else {
                    crmCustomerName.set(obj, customerDetailMap.getOrDefault(crmLeadsInfoResp.getCustomerNum(),
                            new CustomerDetailResp()).getName());
                }

                customerNum.set(obj, crmLeadsInfoResp.getCustomerNum());
                leadsNum.set(obj, crmLeadsInfoResp.getNum());
                productLineNum.set(obj, crmLeadsInfoResp.getProductLineNum());
            } catch (NoSuchFieldException e) {
                log.error("no such field with error", e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "类缺少继承");
            } catch (IllegalAccessException e) {
                log.error("IllegalAccessException with error", e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
            }
        }
    }

    /**
     * Unlike setCustomerDetailParams, this keeps the phone. It also returns an empty list when the
     * CRM finds no leads, even if the customer center knows the mobiles.
     */
    @Override
    public List<ScrmLeadsDto> leadsDtoList(Long bizId, List<String> mobiles) {
        log.info("CustomerDetailSupport leadsDtoList, bizId:{}, mobiles:{}", bizId, mobiles);
        Map<String, CrmLeadsInfoResp> customerMap = Maps.newHashMap();
        BizSimpleDto biz = scrmBizService.getById(bizId);
        if (CollectionUtils.isEmpty(mobiles) || biz.getIsOpenCrm() == 0) {
            return Collections.emptyList();
        }
        CrmLeadsInfoReq req = new CrmLeadsInfoReq();
        req.setMobiles(mobiles);
        req.setCorpId(biz.getCorpId());
        List<CrmLeadsInfoResp> leadsList = crmLeadsService.getLeadsList(req);
        if (CollectionUtils.isEmpty(leadsList)) {
            return Collections.emptyList();
        }

        Map<String, String> map = Maps.newHashMap();
        Map<String, CustomerDetailResp> customerDetailMap;
        try {
            //获取phone和customerNum的映射
            map = ccCustomerNumService.batchGetCustomerNumByMobile(bizId, mobiles);
            List<CustomerDetailResp> respList = ccCustomerDetailService.queryCustomerDetails(bizId, map.values());
            customerDetailMap = respList.stream()
                    .collect(Collectors.toMap(CustomerDetailResp::getCustomerNum,
                            Function.identity(), (k, v) -> k));
        } catch (Exception e) {
            customerDetailMap = Maps.newHashMap();
            log.error("queryCustomerDetails error", e);
        }

        // Primary mobiles are added after mobile1 values, so when a number is one lead's mobile
        // and another lead's mobile1, the primary-mobile lead wins.
        Map<String, CrmLeadsInfoResp> mobile1Map = leadsList.stream()
                .collect(Collectors.toMap(CrmLeadsInfoResp::getMobile1,
                        Function.identity(), (k, v) -> k));
        Map<String, CrmLeadsInfoResp> mobileMap = leadsList.stream()
                .collect(Collectors.toMap(CrmLeadsInfoResp::getMobile,
                        Function.identity(), (k, v) -> k));
        customerMap.putAll(mobile1Map);
        customerMap.putAll(mobileMap);
        List<ScrmLeadsDto> leadsDtoList = Lists.newArrayList();
        // Output follows mobiles in order, with one DTO per entry, including duplicates. Numbers
        // with no lead get an empty lead plus the customer number from map.
        for (String mobile : mobiles) {
            CrmLeadsInfoResp crmLeadsInfoResp = customerMap.getOrDefault(mobile, new CrmLeadsInfoResp());
            if (crmLeadsInfoResp == null) {
                crmLeadsInfoResp = new CrmLeadsInfoResp();
            }
            ScrmLeadsDto scrmLeadsDto = new ScrmLeadsDto();
            scrmLeadsDto.setPhone(mobile);
            if (crmLeadsInfoResp != null) {
                if (StringUtils.isEmpty(crmLeadsInfoResp.getCustomerNum())) {
                    crmLeadsInfoResp.setCustomerNum(map.get(mobile));
                }
            }
            scrmLeadsDto.setCustomerNum(crmLeadsInfoResp.getCustomerNum());
            scrmLeadsDto.setLeadsNum(crmLeadsInfoResp.getNum());
            scrmLeadsDto.setProductLineNum(crmLeadsInfoResp.getProductLineNum());
            // Same naming rule as setCustomerDetailParams: the lead name is used only when the
            // detail map is empty.
            if (MapUtils.isEmpty(customerDetailMap)) {
                scrmLeadsDto.setCrmCustomerName(crmLeadsInfoResp.getName());
            } else {
                scrmLeadsDto.setCrmCustomerName(customerDetailMap.getOrDefault(crmLeadsInfoResp.getCustomerNum(),
                        new CustomerDetailResp()).getName());
            }
            leadsDtoList.add(scrmLeadsDto);
        }
        return leadsDtoList;
    }
}
