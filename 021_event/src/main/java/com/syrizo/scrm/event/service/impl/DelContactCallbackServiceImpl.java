/*
 * Handles a deleted-friend event for applet marketing material. It finds the applet contact rows
 * for the business and contact, and resolves the non-deleted wework user to get its num. It then
 * collects each row's unionId, or its openId when the unionId is blank. Finally it runs at most
 * one bulk update for union ids and one for open ids, stamping those material-user records with
 * the deletion time and that user num.
 */
package com.syrizo.scrm.event.service.impl;

import com.syrizo.scrm.dal.applet.entity.AppletContactInfo;
import com.syrizo.scrm.dal.applet.mapper.AppletContactInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialUserInfoMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.event.service.DelContactCallbackService;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 删除好友
 */
@Service
public class DelContactCallbackServiceImpl implements DelContactCallbackService {

    private static final Logger log = LoggerFactory.getLogger(DelContactCallbackServiceImpl.class);

    @Resource
    private AppletMarketingMaterialUserInfoMapper appletMarketingMaterialUserInfoMapper;
    @Resource
    private AppletContactInfoMapper appletContactInfoMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;


    @Override
    public void callbackEventToMarketingMaterialApplet(Long bizId, Date deletedTime, String contactId,String weworkUserId){
        log.info("delContactCallbackEventToMarketingMaterialApplet bizId:{} deletedTime:{} contactId:{} weworkUserId:{}",bizId,deletedTime,contactId,weworkUserId);

        if(bizId == null){
            return;
        }
        if(deletedTime == null){
            return;
        }
        if(StringUtils.isBlank(contactId)){
            return;
        }
        if(StringUtils.isBlank(weworkUserId)){
            return;
        }
        AppletContactInfo select = new AppletContactInfo();
        select.setBizId(bizId);
        select.setContactId(contactId);
        // Queries by example on bizId and contactId. A contact can have several applet rows, and
        // all of them are collected below.
        List<AppletContactInfo> appletContactInfos = appletContactInfoMapper.select(select);
        if(CollectionUtils.isEmpty(appletContactInfos)){
            return;
        }
        WeworkUser selectWeworkUser = new WeworkUser();
        selectWeworkUser.setBizId(bizId);
        // Only a wework user with isDeleted 0 is accepted. Its num, not weworkUserId, is what the
        // update queries receive.
        selectWeworkUser.setIsDeleted(0);
        selectWeworkUser.setWeworkUserId(weworkUserId);
        WeworkUser weworkUser = weworkUserMapper.selectOne(selectWeworkUser);
        if(weworkUser == null){
            log.info("delContactCallbackEventToMarketingMaterialApplet bizId:{} deletedTime:{} contactId:{} weworkUserId:{}, weworkUser is null",bizId,deletedTime,contactId,weworkUserId);
            return;
        }
        // Sets remove duplicate ids when several applet rows share the same unionId or openId.
        Set<String> unionIds = new HashSet<>();
        Set<String> openIds = new HashSet<>();
        for (AppletContactInfo appletContactInfo : appletContactInfos) {
            log.info("delContactCallbackEventToMarketingMaterialApplet bizId:{} deletedTime:{} contactId:{} weworkUserId:{}, appletContactInfoId:{}",bizId,deletedTime,contactId,weworkUserId,appletContactInfo.getContactId());
            // A non-blank unionId is preferred; the openId is used only when the unionId is blank,
            // so each row adds to exactly one of the two sets.
            if(StringUtils.isNotBlank(appletContactInfo.getUnionId())){
                unionIds.add(appletContactInfo.getUnionId());
            }else {
                openIds.add(appletContactInfo.getOpenId());
            }
        }
        log.info("delContactCallbackEventToMarketingMaterialApplet bizId:{} deletedTime:{} contactId:{} weworkUserId:{}, unionIds:{}, openIds:{}, weworkUserNum:{}"
                ,bizId,deletedTime,contactId,weworkUserId
                ,unionIds
                ,openIds
                ,weworkUser.getNum());

        // Each update runs only when its set is non-empty. The returned count of affected rows is
        // only logged.
        if(CollectionUtils.isNotEmpty(unionIds)){
            int i = appletMarketingMaterialUserInfoMapper.updateToDelFriendByUnionIds(bizId, deletedTime, unionIds, weworkUser.getNum());
            log.info("delContactCallbackEventToMarketingMaterialApplet contactId:{} updateToDelFriendByUnionIds Count:{}",contactId,i);
        }

        if(CollectionUtils.isNotEmpty(openIds)){
            int i = appletMarketingMaterialUserInfoMapper.updateToDelFriendByOpenIds(bizId, deletedTime, openIds, weworkUser.getNum());
            log.info("delContactCallbackEventToMarketingMaterialApplet contactId:{} updateToDelFriendByOpenIds Count:{}",contactId,i);
        }
    }
}
