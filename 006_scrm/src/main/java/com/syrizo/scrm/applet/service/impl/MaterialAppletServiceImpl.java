/*
 * Records material views from the applet and later refreshes their auth status. On open,
 * doBusinessWhenOpenAppletReport reads the viewer's contact info and checks that the material
 * belongs to the biz. It then resolves the spread channel and staff from their nums and inserts
 * one view row per call. On phone auth, doBusinessWhenAuthPhoneReport finds that viewer's rows and
 * issues one update per material. Both methods work on the same material user-info rows, matched
 * by biz and openId.
 */
package com.syrizo.scrm.applet.service.impl;

import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.AppletSessionResp;

import com.syrizo.scrm.applet.dto.req.AuthPhoneReportReq;
import com.syrizo.scrm.applet.dto.req.OpenAppletReportReq;
import com.syrizo.scrm.applet.dto.resp.AppletUserResp;
import com.syrizo.scrm.applet.service.MaterialAppletService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.applet.entity.AppletContactInfo;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialUserInfo;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannel;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannelStaff;
import com.syrizo.scrm.dal.applet.mapper.AppletContactInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialUserInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelStaffMapper;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 营销资料小程序：用户打开小程序时记下他看的资料和推广来源（渠道码、员工码），授权手机号后记下授权状态
 */
@Slf4j
@Service
public class MaterialAppletServiceImpl implements MaterialAppletService {

    @Autowired
    private AppletMarketingMaterialMapper materialMapper;

    @Autowired
    private AppletMarketingMaterialUserInfoMapper materialUserInfoMapper;

    @Autowired
    private AppletSpreadChannelMapper spreadChannelMapper;

    @Autowired
    private AppletSpreadChannelStaffMapper spreadChannelStaffMapper;

    @Autowired
    private AppletContactInfoMapper contactInfoMapper;

    @Autowired
    private IdGen idGen;

    @Override
    public AppletUserResp doBusinessWhenOpenAppletReport(Long bizId, AppletSessionResp appletSession, OpenAppletReportReq req) {
        AppletUserResp resp = new AppletUserResp();
        // Contact info is read before any material check, so the auth flag and avatar come back
        // even when the material is missing.
        AppletContactInfo contactInfo = contactInfoMapper.queryContactInfo(bizId, appletSession.getOpenId());
        // isAuth is 1 only when a contact row exists with a non-blank phone. A contact with an
        // empty phone gives 0, as does no contact at all.
        resp.setIsAuth(contactInfo != null && StringUtils.isNotBlank(contactInfo.getPhone()) ? 1 : 0);
        if (contactInfo != null) {
            resp.setAvatar(contactInfo.getAvatar());
        }
        // With no material id the reply carries just isAuth and avatar, and nothing is written.
        if (StringUtils.isBlank(req.getMaterialId())) {
            return resp;
        }
        AppletMarketingMaterial material = materialMapper.selectByNum(req.getMaterialId());
        // A material from another biz is treated like a missing one; Objects.equals also handles a
        // null bizId.
        if (material == null || !Objects.equals(material.getBizId(), bizId)) {
            log.info("doBusinessWhenOpenAppletReport material not found, bizId:{}, materialId:{}", bizId, req.getMaterialId());
            return resp;
        }
        Date now = new Date();
        AppletMarketingMaterialUserInfo userInfo = new AppletMarketingMaterialUserInfo();
        // Each call gets a fresh num, so repeated opens of one material add new rows instead of
        // updating an existing one.
        userInfo.setNum(idGen.getNum());
        userInfo.setBizId(bizId);
        userInfo.setMaterialNum(material.getNum());
        userInfo.setOpenId(appletSession.getOpenId());
        userInfo.setUnionId(appletSession.getUnionId());
        if (StringUtils.isNotBlank(req.getSpreadChannelId())) {
            AppletSpreadChannel spreadChannel = spreadChannelMapper.queryByNum(req.getSpreadChannelId());
            // An unknown channel num leaves channelId unset rather than failing.
            if (spreadChannel != null) {
                userInfo.setChannelId(spreadChannel.getChannelId());
            }
        }
        if (StringUtils.isNotBlank(req.getSpreadChannelStaffId())) {
            AppletSpreadChannelStaff select = new AppletSpreadChannelStaff();
            select.setNum(req.getSpreadChannelStaffId());
            List<AppletSpreadChannelStaff> staffs = spreadChannelStaffMapper.select(select);
            // If several staff rows share the num, only the first one's userId is used.
            if (!staffs.isEmpty()) {
                userInfo.setSpreadChannelStaffUserId(staffs.get(0).getUserId());
            }
        }
        // This uses the resolved ids, not the raw request nums, so nums that resolve to nothing do
        // not count as spread.
        boolean fromSpread = StringUtils.isNotBlank(userInfo.getChannelId()) || StringUtils.isNotBlank(userInfo.getSpreadChannelStaffUserId());
        // An explicit isScan from the request wins; otherwise the flag is 1 for spread traffic and
        // 0 for the rest. For example, a null isScan with a channel num that resolves to channel
        // c1 gives 1, and a request with no nums gives 0.
        userInfo.setIsScan(req.getIsScan() != null ? req.getIsScan() : (fromSpread ? 1 : 0));
        userInfo.setIsBrowse(0);
        userInfo.setIsAddFriend(0);
        // Stores the auth flag computed above, so the row starts with the viewer's current auth
        // state.
        userInfo.setLatestAuthStatus(resp.getIsAuth());
        // A client-supplied scan time sets createTime, while updateTime is always the server's
        // current time.
        userInfo.setCreateTime(req.getScanTime() != null ? req.getScanTime() : now);
        userInfo.setUpdateTime(now);
        userInfo.setIsDeleted(0);
        materialUserInfoMapper.insertSelective(userInfo);
        return resp;
    }

    @Override
    public void doBusinessWhenAuthPhoneReport(Long bizId, String openId, AuthPhoneReportReq req, AppletContactInfo contactInfo) {
        // The caller passes the merchant's corpId here; the user is the one the report names.
        AppletMarketingMaterialUserInfo select = new AppletMarketingMaterialUserInfo();
        select.setBizId(bizId);
        // Rows are matched on the openId held in contactInfo, so contactInfo must not be null.
        select.setOpenId(contactInfo.getOpenId());
        select.setIsDeleted(0);
        // Since every open inserts a row, one material can appear many times. distinct() sends one
        // update per material and skips blank material nums; for example, rows for materials A, A
        // and B lead to two updates.
        materialUserInfoMapper.select(select).stream().map(AppletMarketingMaterialUserInfo::getMaterialNum)
                .filter(StringUtils::isNotBlank).distinct()
                .forEach(materialNum -> materialUserInfoMapper.updateLatestAuthStatusByMaterialNum(bizId, materialNum, contactInfo.getOpenId()));
    }
}
