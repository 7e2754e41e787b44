/*
 * Reports friend additions that came through an ad QR code, that is, when ReplyContext.isAdQrcode
 * is true. Both callbacks take bizId, corpId and contactId from the shared ReplyContext and load
 * the stored WeworkContact. They return quietly when the code is not an ad code or the contact is
 * missing. callbackEventToAd sends an AddFriendSuccReq to the optional card detail service.
 * callbackEventToMarketingMaterialApplet matches the contact to applet marketing-material user
 * records, by unionId when it can and otherwise by the openId of one record. It binds the phone
 * when one is known, then adds the materials' tags and updates the group status, each step
 * isolated by its own try/catch.
 */
package com.syrizo.scrm.event.service.impl;

import cn.mirevo.ad.common.req.AddFriendSuccReq;
import cn.mirevo.ad.common.service.MSWeworkCardDetailService;

import com.google.common.collect.Lists;
import com.syrizo.scrm.dal.applet.entity.AppletContactInfo;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialUserInfo;
import com.syrizo.scrm.dal.applet.mapper.AppletContactInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialUserInfoMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.AddContactCallbackAdService;
import com.syrizo.scrm.material.service.MarketingMaterialService;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AddContactCallbackAdServiceImp implements AddContactCallbackAdService {

    private static final Logger log = LoggerFactory.getLogger(AddContactCallbackAdServiceImp.class);
    @Resource
    private WeworkContactMapper weworkContactMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Autowired(required = false)
    private MSWeworkCardDetailService mSWeworkCardDetailService;

    @Resource
    private AppletMarketingMaterialUserInfoMapper appletMarketingMaterialUserInfoMapper;
    @Resource
    private AppletContactInfoMapper appletContactInfoMapper;
    @Resource
    private ContactOpService contactOpService;
    @Resource
    private AppletMarketingMaterialMapper appletMarketingMaterialMapper;
    @Resource
    private MarketingMaterialService marketingMaterialService;


    @Override
    public void callbackEventToAd() {
        // Everything comes from the context, so the caller must fill bizId, corpId, weworkUserNum,
        // contactId and state beforehand.
        ReplyContext replyContext = ReplyContextUtil.get();
        Long bizId = replyContext.getBizId();
        String corpId = replyContext.getCorpId();
        String weworkUserNum = replyContext.getWeworkUserNum();
        String contactId = replyContext.getContactId();

        if (!replyContext.isAdQrcode()) {
            return;
        }
        WeworkContact weworkContact = weworkContactMapper.queryWeworkContact(bizId, corpId, contactId);
        if (weworkContact == null) {
            log.info("callbackEventToAd contact is null");
            return;
        }

        Integer gender = weworkContact.getGender();
        String nickName = weworkContact.getName();
        // The name lookup takes a list, so the single number is wrapped. If the returned map has
        // no entry for it, weworkUserName is null and is sent that way.
        List<String> nums = Lists.newArrayList(weworkUserNum);
        Map<String, String> nameMap = weworkUserMapper.queryWeworkUserNameMapByNums(corpId, nums);
        String weworkUserName = nameMap.get(weworkUserNum);

        // 第三方回传
        AddFriendSuccReq addFriendSuccReq = new AddFriendSuccReq();
        addFriendSuccReq.setCorpId(corpId);
        addFriendSuccReq.setContactId(contactId);
        addFriendSuccReq.setAvatar(weworkContact.getAvatar());
        addFriendSuccReq.setGender(gender);
        addFriendSuccReq.setNickName(nickName);
        addFriendSuccReq.setState(replyContext.getState());
        addFriendSuccReq.setUnionId(weworkContact.getUnionid());
        addFriendSuccReq.setWeworkUserName(weworkUserName);
        addFriendSuccReq.setWeworkUserNum(weworkUserNum);
        // The request is logged before the service check, so it appears in the log even when
        // nothing is sent.
        log.info("addFriendCallback params: {}", addFriendSuccReq);
        // The service is injected optionally; if no bean exists the call is skipped.
        if (mSWeworkCardDetailService == null) {
            log.info("callbackEventToAd card detail service is absent");
            return;
        }
        mSWeworkCardDetailService.addFriendCallback(addFriendSuccReq);
    }



    @Override
    public void callbackEventToMarketingMaterialApplet() {
        ReplyContext replyContext = ReplyContextUtil.get();
        Long bizId = replyContext.getBizId();
        String corpId = replyContext.getCorpId();
        String contactId = replyContext.getContactId();

        if (!replyContext.isAdQrcode()) {
            return;
        }

        log.info("addContactCallbackEventToMarketingMaterialApplet ReplyContext:{}", replyContext);
        // The QR code state is the key for finding applet user records. A blank state means there
        // is nothing to match.
        String state = replyContext.getState();
        if (StringUtils.isBlank(state)) {
            return;
        }
        WeworkContact weworkContact = weworkContactMapper.queryWeworkContact(bizId, corpId, contactId);
        if (weworkContact == null) {
            log.info("addContactCallbackEventToMarketingMaterialApplet contact is null");
            return;
        }
        String unionId = weworkContact.getUnionid();
        log.info("addContactCallbackEventToMarketingMaterialApplet contactId:{}, select unionId form weworkContact, unionId:{}", contactId, unionId);

        // 有unionId时优先按unionId关联小程序用户，否则按openId关联
        boolean canUseUnionIdConnect = StringUtils.isNotBlank(unionId);
        // The filter selects records with this state that are not yet marked as added and not
        // deleted, narrowed to the contact's unionId when it has one.
        AppletMarketingMaterialUserInfo select = new AppletMarketingMaterialUserInfo();
        select.setQrcodeState(state);
        select.setIsAddFriend(0);
        select.setIsDeleted(0);
        if (StringUtils.isNotBlank(unionId)) {
            select.setUnionId(unionId);
        }
        int count = appletMarketingMaterialUserInfoMapper.selectCount(select);
        // With no match and no unionId, the contact is treated as not coming from the applet. With
        // a unionId, the filter falls back to state alone and the unionId path is turned off. For
        // example, if the contact has unionId U and only records with another or blank unionId
        // carry state S, the next select returns those records.
        if (count == 0) {
            if (StringUtils.isBlank(unionId)) {
                log.info("addContactCallbackEventToMarketingMaterialApplet count:{} contactId:{} 不是通过营销资料小程序加的好友", count, contactId);
                return;
            } else {
                select.setUnionId(null);
                canUseUnionIdConnect = false;
            }
        }
        List<AppletMarketingMaterialUserInfo> userInfos = appletMarketingMaterialUserInfoMapper.select(select);
        if (CollectionUtils.isEmpty(userInfos)) {
            return;
        }

        log.info("addContactCallbackEventToMarketingMaterialApplet contactId:{} userInfosCount:{} unionId:{} canUseUnionIdConnect:{}",
                contactId, userInfos.size(), unionId, canUseUnionIdConnect);
        // With exactly one record, its unionId fills in a missing contact unionId and can switch
        // the unionId path back on. If the contact has U after the fallback and the record has V,
        // unionId stays U and the path becomes true, so the update goes by U.
        if (userInfos.size() == 1) {
            unionId =  StringUtils.isBlank(unionId) ? userInfos.get(0).getUnionId() : unionId;
            canUseUnionIdConnect = canUseUnionIdConnect || StringUtils.isNotBlank(userInfos.get(0).getUnionId());
            log.info("addContactCallbackEventToMarketingMaterialApplet contactId:{} first userInfoId:{}, unionId:{} canUseUnionIdConnect:{}",
                    contactId, userInfos.get(0).getId(), userInfos.get(0).getUnionId(), canUseUnionIdConnect);
        }
        if (StringUtils.isNotBlank(unionId) && canUseUnionIdConnect) {
            // Marks every material user row for this unionId as added. It also writes the contact
            // id, name and avatar into the matching contact info, then binds the phone only when
            // both phone and customer number are present.
            int updateMaterialUserInfoCount = appletMarketingMaterialUserInfoMapper.updateToAddFriendByUnionId(unionId);
            int updateContactInfoCount = appletContactInfoMapper.updateByUnionId(unionId, contactId, weworkContact.getName(), weworkContact.getAvatar());
            log.info("addContactCallbackEventToMarketingMaterialApplet contactId:{}, update by unionId, updateMaterialUserInfoCount:{} updateContactInfoCount:{}",
                    contactId, updateMaterialUserInfoCount, updateContactInfoCount);

            AppletContactInfo appletContactInfo = appletContactInfoMapper.queryContactInfoByUnionId(bizId, unionId);
            if (appletContactInfo != null && StringUtils.isNotBlank(appletContactInfo.getPhone()) && StringUtils.isNotBlank(appletContactInfo.getCustomerNum())) {
                marketingMaterialService.bindMobileAndContactId(bizId, appletContactInfo.getPhone(), contactId, appletContactInfo.getCustomerNum());
            }
        } else {
            // Takes the last record returned by select, so which one is chosen follows the
            // mapper's result order. Both updates use that record's bizId, openId and, for the
            // material rows, its materialNum.
            AppletMarketingMaterialUserInfo appletMarketingMaterialUserInfo = userInfos.get(userInfos.size() - 1);
            int updateMaterialUserInfoCount = appletMarketingMaterialUserInfoMapper.updateToAddFriendByOpenId(appletMarketingMaterialUserInfo.getBizId(), appletMarketingMaterialUserInfo.getOpenId(), appletMarketingMaterialUserInfo.getMaterialNum());
            int updateContactInfoCount = appletContactInfoMapper.updateByOpenId(appletMarketingMaterialUserInfo.getBizId(), appletMarketingMaterialUserInfo.getOpenId(), contactId, weworkContact.getName(), weworkContact.getAvatar());
            log.info("addContactCallbackEventToMarketingMaterialApplet contactId:{}, update by no unionId, updateMaterialUserInfoCount:{} updateContactInfoCount:{}, appletMarketingMaterialUserInfoId:{}",
                    contactId, updateMaterialUserInfoCount, updateContactInfoCount, appletMarketingMaterialUserInfo.getId());

            AppletContactInfo appletContactInfo = appletContactInfoMapper.queryContactInfo(bizId, appletMarketingMaterialUserInfo.getOpenId());
            if (appletContactInfo != null && StringUtils.isNotBlank(appletContactInfo.getPhone()) && StringUtils.isNotBlank(appletContactInfo.getCustomerNum())) {
                marketingMaterialService.bindMobileAndContactId(bizId, appletContactInfo.getPhone(), contactId, appletContactInfo.getCustomerNum());
            }
        }

        // Each follow-up step has its own try/catch. A tag failure does not stop the group status
        // update, neither failure reaches the caller, and the updates above stay in place.
        try {
            addTag(replyContext, bizId, contactId, weworkContact, userInfos);
        } catch (Exception e) {
            log.error("addContactCallbackEventToMarketingMaterialApplet addTag error", e);
        }
        try {
            marketingMaterialService.updateIntoGroupStatusByContactId(bizId, corpId, contactId);
        } catch (Exception e) {
            log.error("addContactCallbackEventToMarketingMaterialApplet updateIntoGroupStatusByContactId error", e);
        }
    }

    /**
     * Collects the distinct material numbers of all matched records, looks up their tag ids and
     * applies them in one modifyTag call. It stops early if either set is empty.
     */
    private void addTag(ReplyContext replyContext, Long bizId, String contactId, WeworkContact weworkContact, List<AppletMarketingMaterialUserInfo> userInfos) {
        Set<String> materialNums = userInfos.stream().map(AppletMarketingMaterialUserInfo::getMaterialNum).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(materialNums)) {
            return;
        }
        List<String> tagIds = appletMarketingMaterialMapper.selectTagByNums(bizId, materialNums);
        if (CollectionUtils.isEmpty(tagIds)) {
            return;
        }
        ModifyTagDto modifyTagDto = new ModifyTagDto();
        modifyTagDto.setBizId(bizId);
        // The corp id comes from the stored contact, while the staff user id comes from the
        // context.
        modifyTagDto.setCorpId(weworkContact.getCorpId());
        modifyTagDto.setContactId(contactId);
        modifyTagDto.setAddTagIds(tagIds);
        modifyTagDto.setWeworkUserId(replyContext.getWeworkUserId());
        contactOpService.modifyTag(modifyTagDto);
        log.info("addContactCallbackEventToMarketingMaterialApplet addTag, modifyTagDto:{}", modifyTagDto);
    }
}
