/*
 * Handles VIP enterprise WeChat account setup for a corporation: it opens accounts, records
 * expansions, lists the history and reports the current totals. All rows live in one settings
 * table, and each new-open or expansion row records its request's open type as its add type.
 * vipWeworkOpenSetting checks the request and looks for an existing new-open row. With none, it
 * inserts a new-open row. With one, it inserts an expansion row, but only while that row's term is
 * still running. getVipDetail reads these rows back and adds them into one view, and
 * getSettingDetail calls it after the login check.
 */
package com.syrizo.scrm.biz.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.biz.dto.request.OpenSettingBaseReq;
import com.syrizo.scrm.biz.dto.request.OpenSettingDetailReq;
import com.syrizo.scrm.biz.dto.request.OpenSettingReqDto;
import com.syrizo.scrm.biz.dto.response.OpenSettingLog;
import com.syrizo.scrm.biz.dto.response.OpenSettingResp;
import com.syrizo.scrm.biz.service.BizOpenSettingService;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.vip.entity.VipWeworkSetting;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAuthorizeAccountMapper;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkSettingMapper;
import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.service.StaffService;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * vip开通
 */
@Service
public class BizOpenSettingServieImpl implements BizOpenSettingService {

    private static final Logger log = LoggerFactory.getLogger(BizOpenSettingServieImpl.class);

    @Autowired
    private VipWeworkSettingMapper weworkSettingMapper;
    @Autowired
    private VipWeworkAuthorizeAccountMapper weworkAuthorizeAccountMapper;
    @Autowired
    private StaffService staffService;
    @Autowired
    private IdGen idGen;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Override
    public void vipWeworkOpenSetting(OpenSettingReqDto reqDto) {
        // The logged-in staff member acts only as a gate and for logging: a null result is taken
        // as a timed-out session, and nothing about the staff member is stored on the new row.
        Staff staff = staffService.getRocLoginUserInfo();
        if (Objects.isNull(staff)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("vipWeworkOpenSetting get staff AccountName: {}, name : {}", staff.getSAMAccountName(), staff.getName());
        log.info("vipWeworkOpenSetting param: {}", reqDto);

        // Validation runs before any lookup or insert, so a request that fails it writes nothing.
        reqDto.validateParam();

        // 具体开通流程
        Long bizId = businessCustomerMapper.getBizId(reqDto.getCorpId());
        // Whether a new-open row already exists decides which branch runs.
        VipWeworkSetting newOpenSetting = weworkSettingMapper.queryNewOpenSetting(reqDto.getCorpId());
        if (newOpenSetting == null) {
            log.info("vipWeworkOpenSetting settingList is empty");
            // 没有企微开通记录，一定不能走扩容
            if (reqDto.getOpenType().intValue() == 2) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业还没有开通账号，请新开之后在执行扩容");
            }

            VipWeworkSetting setting = buildSetting(reqDto, bizId);
            weworkSettingMapper.insertSelective(setting);
        } else {
            // The switch also unboxes the open type. Any value other than 1 or 2 matches default
            // and does nothing, with no error.
            switch (reqDto.getOpenType()) {
                case 1:
                    throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业已开通账号，不需要重复开通，请执行续费或扩容");
                case 2:
                    // 判断套餐是否到期
                    long days = DateUtil.compareDateDay(DateUtil.getCurDateTime(), DateUtil.dateToDateString(newOpenSetting.getEndTime()));
                    log.info("expansionHandle get days: {}", days);

                    // A negative day difference between now and the existing row's end time
                    // rejects the expansion. A result of zero still lets it through.
                    if (days < 0) {
                        throw  new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业开通账号已过期，请联系客服续费");
                    }
                    VipWeworkSetting expansionSetting = buildSetting(reqDto, bizId);
                    weworkSettingMapper.insertSelective(expansionSetting);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies the request's counts, period, end time and prices onto a new row. Both creator and
     * updater are fixed at -1 and the row is marked not deleted. The open type is stored as the
     * add type, which getVipDetail later uses to tell new-open rows from expansion rows.
     */
    private VipWeworkSetting buildSetting(OpenSettingReqDto reqDto, Long bizId) {
        VipWeworkSetting setting = new VipWeworkSetting();
        setting.setNum(idGen.getNum());
        setting.setBizId(bizId);
        setting.setCorpId(reqDto.getCorpId());
        setting.setCreateBy(-1L);
        setting.setCreateTime(new Date());
        setting.setUpdateBy(-1L);
        setting.setUpdateTime(new Date());
        setting.setIsDeleted(0);
        setting.setAddType(reqDto.getOpenType());
        setting.setVipCount(reqDto.getVipCount());
        setting.setExpansionCount(reqDto.getExpansionCount());
        setting.setOpenPeriod(reqDto.getOpenPeriod());
        setting.setEndTime(reqDto.getEndTime());
        setting.setOriginalPrice(reqDto.getAccountPrice());
        setting.setPrice(reqDto.getAccountPayPrice());
        setting.setTotalPay(reqDto.getTotalPay());
        return setting;
    }

    @Override
    public List<OpenSettingLog> vipWeworkOpenSettingLog(OpenSettingBaseReq baseReq) {
        Staff staff = staffService.getRocLoginUserInfo();
        if (Objects.isNull(staff)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("vipWeworkOpenSettingLog get staff AccountName: {}, name : {}", staff.getSAMAccountName(), staff.getName());
        log.info("vipWeworkOpenSettingLog param: {}", baseReq);

        // This method returns null, not an empty list, when the corporation has no settings.
        List<VipWeworkSetting> settingList = weworkSettingMapper.queryAllSettingBy(baseReq.getCorpId());
        if (CollectionUtils.isEmpty(settingList)) {
            return null;
        }

        List<OpenSettingLog> settingLogs = Lists.newArrayList();
        for (VipWeworkSetting setting : settingList) {
            // Inside this loop the local variable log hides the class logger.
            OpenSettingLog log = new OpenSettingLog();
            settingLogs.add(log);

            log.setOpenType(setting.getAddType());
            log.setVipCount(setting.getVipCount());
            log.setExpansionCount(setting.getExpansionCount());
            log.setEndTime(setting.getEndTime());
            log.setTotalPay(setting.getTotalPay());
            log.setCreateTime(setting.getCreateTime());
        }

        return settingLogs;
    }

    @Override
    public OpenSettingResp getSettingDetail(OpenSettingDetailReq reqDto) {
        Staff staff = staffService.getRocLoginUserInfo();
        if (Objects.isNull(staff)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("getSettingDetail get staff AccountName: {}, name : {}", staff.getSAMAccountName(), staff.getName());
        log.info("getSettingDetail param: {}", reqDto);

        return getVipDetail(reqDto.getCorpId());
    }

    @Override
    public OpenSettingResp getVipDetail(String corpId) {
        // 获取该企业的新开配置和扩容配置
        List<VipWeworkSetting> newOpenSetting = weworkSettingMapper.qeuryOpenSetting(corpId, 1);
        List<VipWeworkSetting> expansionList = weworkSettingMapper.qeuryOpenSetting(corpId, 2);
        log.info("getVipDetail newOpenSetting: {}, expansionList: {}", newOpenSetting, expansionList);
        // If there is no new-open row, the result is null even when expansion rows exist.
        if (CollectionUtils.isEmpty(newOpenSetting)) {
            return null;
        }
        VipWeworkSetting setting = newOpenSetting.get(0);
        OpenSettingResp resp = new OpenSettingResp();
        resp.setEndTime(setting.getEndTime());
        Integer vipCount = setting.getVipCount();
        if (CollectionUtils.isNotEmpty(expansionList)) {
            for (VipWeworkSetting eSetting : expansionList) {
                // Each expansion count is added to the base count, and the latest end time wins.
                // For example, a base of 10 with expansions of 5 and 3 gives 18. A null expansion
                // count or end time throws NullPointerException here.
                vipCount += eSetting.getExpansionCount();
                if (eSetting.getEndTime().compareTo(resp.getEndTime()) > 0) {
                    resp.setEndTime(eSetting.getEndTime());
                }
            }
        }

        // The day difference to the latest end time is returned as the open period, even when it
        // is zero or negative.
        long days = DateUtil.compareDateDay(DateUtil.getCurDateTime(), DateUtil.dateToDateString(resp.getEndTime()));
        resp.setOpenPeriod(days);
        resp.setVipCount(vipCount);
        // Once the term has run out (days ≤ 0), the reported VIP count is zeroed, while the open
        // period keeps its day value.
        if (days <= 0) {
            resp.setVipCount(0);
        }
        return resp;
    }
}
