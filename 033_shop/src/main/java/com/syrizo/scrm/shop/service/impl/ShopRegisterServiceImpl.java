/*
 * Runs a three-step shop-opening flow for the logged-in user's business through the WeChat shop
 * API, keeping progress in a draft row found by bizId. submitInfo saves the form fields that
 * belong to the draft's current step and, on a submit, openShop sends that step's request.
 * checkAuditStatus is a poll: it reads WeChat's audit result for unfinished drafts and moves the
 * step number and per-step statuses forward, which decides what the next submitInfo saves and
 * sends. step() reports progress. It routes on the user's latest register-type choice, which
 * submitType writes and clearLastSubmitType removes, and for the create-shop path it turns the
 * draft's stored statuses into a step status. Until WeChat returns a registered appid, calls use
 * the component access token; after that they use the applet's own token.
 */
package com.syrizo.scrm.shop.service.impl;

import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopRegisterAPI;
import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopUtilAPI;
import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.BusiLicense;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.CheckAuditStatusData;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.IdCardInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.NameInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.PicFile;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.ReturnInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SpecialQualification;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.SuperAdministratorInfo;
import com.syrizo.scrm.order.dto.AddressInfo;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.RegisterShopReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SubmitBasicInfoReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SubmitMerchantInfoReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.CheckAuditStatusResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.UploadImgResp;
import cn.mirevo.scrm.weixin.sdk.exception.WeixinException;
import cn.mirevo.scrm.weixin.token.ComponentTokenService;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.resp.FastRegisterInfoResp;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.AppletRegisterService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.applet.AppletAuthStatus;
import com.syrizo.scrm.common.enums.applet.ShopAvailableStatus;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.entity.ShopOpenDraft;
import com.syrizo.scrm.dal.shop.entity.ShopRegisterLog;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopOpenDraftMapper;
import com.syrizo.scrm.dal.shop.mapper.ShopRegisterLogMapper;
import com.syrizo.scrm.enums.AppletUseBusinessType;
import com.syrizo.scrm.shop.dto.register.BusiLicenseDto;
import com.syrizo.scrm.shop.dto.register.IdCardInfoDto;
import com.syrizo.scrm.shop.dto.register.NameInfoDto;
import com.syrizo.scrm.shop.dto.register.ReturnInfoDto;
import com.syrizo.scrm.shop.dto.register.StepRespDto;
import com.syrizo.scrm.shop.dto.register.SubmitInfoDto;
import com.syrizo.scrm.shop.dto.register.SubmitTypeDto;
import com.syrizo.scrm.shop.dto.register.SuperAdministratorInfoDto;
import com.syrizo.scrm.shop.enums.RegisterStep;
import com.syrizo.scrm.shop.enums.RegisterStepStatus;
import com.syrizo.scrm.shop.enums.RegisterType;
import com.syrizo.scrm.shop.enums.SubmitInfoOptType;
import com.syrizo.scrm.shop.enums.WxCheckAuditStatus;
import com.syrizo.scrm.shop.enums.WxRegisterStatus;
import com.syrizo.scrm.shop.enums.WxRegisterType;
import com.syrizo.scrm.shop.enums.WxSuperAdminType;
import com.syrizo.scrm.shop.service.ShopRegisterService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose only state is the injected mappers and API clients below, so calls share
 * data only through the draft, applet and register-log rows.
 */
@Service
public class ShopRegisterServiceImpl implements ShopRegisterService {

    private static final Logger log = LoggerFactory.getLogger(ShopRegisterServiceImpl.class);
    @Resource
    private AppletInfoMapper appletInfoMapper;
    @Resource
    private ShopOpenDraftMapper shopOpenDraftMapper;
    /**
     * Gives the draft number that a draft receives once, when it is first inserted by submitInfo.
     */
    @Resource
    private IdGen idGen;
    /**
     * Sends the register, merchant-info, basic-info and audit-status requests to WeChat; every
     * call here checks getErrCode() against 0 or reads the response data.
     */
    @Resource
    private WxShopRegisterAPI wxShopRegisterAPI;
    /**
     * Supplies the component-level token, used by registerShop and by status checks on drafts that
     * have no registered appid yet.
     */
    @Resource
    private ComponentTokenService componentTokenService;
    /**
     * Supplies per-appid access tokens and the shop authorization page URL; the token calls need
     * the draft's registeredAppid to be filled in.
     */
    @Resource
    private AppletAccessTokenService appletAccessTokenService;
    /**
     * Uploads images by URL; imgUrlToMediaId wraps it with retries.
     */
    @Resource
    private WxShopUtilAPI wxShopUtilAPI;
    /**
     * Stores each register-type choice as a new row; step() routes on the newest row for the
     * bizId.
     */
    @Resource
    private ShopRegisterLogMapper shopRegisterLogMapper;
    /**
     * Gives the fast-register sub-statuses reported on the REGISTER_APPLET path.
     */
    @Resource
    private AppletRegisterService appletRegisterService;

    @Override
    @Transactional(rollbackFor = {Exception.class})
    public void submitInfo(SubmitInfoDto dto) {
        log.info("submitInfo,dto:{}", dto);
        dto.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        // Preconditions.checkArgument throws IllegalArgumentException with the given message when
        // there is no logged-in user.
        Preconditions.checkArgument(currentUserInfo != null, "用户未登录");

        // 先校验是否已开通小商店
        AppletInfo appletInfo = this.selectByBizId(currentUserInfo.getBizId());
        log.info("submitInfo 先查询appletInfo:{}", appletInfo);
        if (appletInfo != null && ShopAvailableStatus.AVAILABLE.getStatus().equals(appletInfo.getShopAvailable())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "已存在完成开店的小商店，请刷新，重新进入微小店");
        }

        // 保存草稿
        Date now = new Date();
        ShopOpenDraft isExist = new ShopOpenDraft();
        isExist.setBizId(currentUserInfo.getBizId());
        // The existing draft is reused when there is one, so its step and audit statuses carry
        // over and choose which fields this call writes below.
        ShopOpenDraft existShopOpenDraft = shopOpenDraftMapper.selectOne(isExist);
        ShopOpenDraft shopOpenDraft = new ShopOpenDraft();
        if (existShopOpenDraft != null) {
            shopOpenDraft = existShopOpenDraft;
            shopOpenDraft.setUpdateBy(currentUserInfo.getId());
            shopOpenDraft.setUpdateTime(now);
        } else {
            // A new draft always starts at step one, so a first submission stores only the
            // super-administrator info, whatever else the dto holds.
            shopOpenDraft.setStep(RegisterStep.ONE_REGISTER_SHOP_AND_AUTHORIZE.getType());
            shopOpenDraft.setCreateTime(now);
            shopOpenDraft.setCreateBy(currentUserInfo.getId());
            shopOpenDraft.setNum(idGen.getNum());
            shopOpenDraft.setUpdateBy(currentUserInfo.getId());
            shopOpenDraft.setUpdateTime(now);
        }
        // Only the fields of the draft's current step are copied from the dto, and the rest are
        // ignored. For example, with a draft at step two, the super-administrator and address
        // fields in the dto are dropped and only the subject, licence, short name, ID card,
        // qualification and supplementary fields are saved.
        Integer step = shopOpenDraft.getStep();
        if (RegisterStep.ONE_REGISTER_SHOP_AND_AUTHORIZE.getType().equals(step)) {
            shopOpenDraft.setSuperAdministratorInfo(JSON.toJSONString(dto.getSuperAdministratorInfo()));
        } else if (RegisterStep.TWO_SUBMIT_PAYMENT_QUALIFICATION_VERIFY_ACCOUNT.getType().equals(step)) {
            shopOpenDraft.setSubjectType(dto.getSubjectType());
            shopOpenDraft.setBusiLicense(JSON.toJSONString(dto.getBusiLicense()));
            shopOpenDraft.setMerchantShortname(dto.getMerchantShortname());
            shopOpenDraft.setIdCardInfo(JSON.toJSONString(dto.getIdCardInfo()));
            // A missing list is stored as an empty string, not as JSON null, so the isNotBlank
            // checks in submitMerchantInfo skip the upload for it.
            shopOpenDraft.setSpecialQualification(dto.getSpecialQualification() == null ? "" : JSON.toJSONString(dto.getSpecialQualification()));
            shopOpenDraft.setSupplementaryMaterial(dto.getSupplementaryMaterial() == null ? "" : JSON.toJSONString(dto.getSupplementaryMaterial()));
            shopOpenDraft.setSupplementaryDesc(dto.getSupplementaryDesc());
            // The ID-card name and number are also kept in plain columns next to the JSON copy.
            shopOpenDraft.setIdCardName(dto.getIdCardInfo().getIdCardName());
            shopOpenDraft.setIdCardNumber(dto.getIdCardInfo().getIdCardNumber());
        } else {
            shopOpenDraft.setNameInfo(JSON.toJSONString(dto.getNameInfo()));
            shopOpenDraft.setReturnInfo(JSON.toJSONString(dto.getReturnInfo()));
            shopOpenDraft.setCompanyAddress(JSON.toJSONString(dto.getCompanyAddress()));
        }
        shopOpenDraft.setBizId(currentUserInfo.getBizId());
        shopOpenDraft.setCorpId(currentUserInfo.getCorpId());
        // The open-store type is always COMPLETE_STORE, the same value registerShop puts in its
        // request.
        shopOpenDraft.setApiOpenstoreType(WxRegisterType.COMPLETE_STORE.getType());
        shopOpenDraft.setIsDeleted(0);
        log.info("shopOpenDraft:{}", shopOpenDraft);
        // An existing draft is written with a selective update; a new one is inserted with the
        // fields set above.
        if (existShopOpenDraft != null) {
            shopOpenDraftMapper.updateByPrimaryKeySelective(shopOpenDraft);
        } else {
            shopOpenDraftMapper.insert(shopOpenDraft);
        }

        // Only the SUBMIT option calls WeChat; any other option just saves the draft.
        if (SubmitInfoOptType.SUBMIT.getType().equals(dto.getType())) {
            this.openShop(shopOpenDraft);
        }
    }

    /**
     * Sends at most one WeChat request, chosen by the draft's step, and skips a step whose
     * statuses have already reached SUCCESS. After a call goes through, it writes SUBMITTED_REVIEW
     * onto that step's statuses through a fresh entity holding only the id and those statuses.
     * checkAuditStatus later overwrites them with WeChat's real result.
     */
    private void openShop(ShopOpenDraft shopOpenDraft) {
        log.info("openShop,shopOpenDraft:{}", shopOpenDraft);
        Integer step = shopOpenDraft.getStep();
        // A null step counts as step one. A draft whose registration already succeeded is not
        // registered again, even if its step number has not yet been moved on.
        if ((step == null || RegisterStep.ONE_REGISTER_SHOP_AND_AUTHORIZE.getType().equals(step)) && !WxRegisterStatus.SUCCESS.getStatus().equals(shopOpenDraft.getRegisterStatus())) {
            // 发起注册小店请求
            String reqRes = this.registerShop(shopOpenDraft);
            log.info("registerShop,reqRes:{}", reqRes);
            // registerShop returns null on success and the error message otherwise. isBlank turns
            // that into a pass or an IllegalArgumentException carrying the message, so the
            // SUBMITTED_REVIEW update below runs only after a successful registration.
            Preconditions.checkArgument(StringUtils.isBlank(reqRes), reqRes);
            // 更新第一步草稿状态为审核中
            ShopOpenDraft updateStatus = new ShopOpenDraft();
            updateStatus.setId(shopOpenDraft.getId());
            updateStatus.setStep(RegisterStep.ONE_REGISTER_SHOP_AND_AUTHORIZE.getType());
            updateStatus.setRegisterStatus(WxRegisterStatus.SUBMITTED_REVIEW.getStatus());
            shopOpenDraftMapper.updateByPrimaryKeySelective(updateStatus);
        } else if (RegisterStep.TWO_SUBMIT_PAYMENT_QUALIFICATION_VERIFY_ACCOUNT.getType().equals(step) && (!WxCheckAuditStatus.SUCCESS.getStatus().equals(shopOpenDraft.getMerchantInfoStatus()) || !WxCheckAuditStatus.SUCCESS.getStatus().equals(shopOpenDraft.getAcctVerifyStatus()))) {
            // 提交支付资质、核实账户信息
            this.submitMerchantInfo(shopOpenDraft);
            // Step two is sent again while either merchant info or account verification is short
            // of SUCCESS. Both statuses go back to SUBMITTED_REVIEW. submitMerchantInfo throws on
            // failure, so this update is reached only when WeChat accepted the request.
            ShopOpenDraft updateStatus = new ShopOpenDraft();
            updateStatus.setId(shopOpenDraft.getId());
            updateStatus.setMerchantInfoStatus(WxCheckAuditStatus.SUBMITTED_REVIEW.getStatus());
            updateStatus.setAcctVerifyStatus(WxCheckAuditStatus.SUBMITTED_REVIEW.getStatus());
            shopOpenDraftMapper.updateByPrimaryKeySelective(updateStatus);
        } else if (RegisterStep.THREE_SHOP_BASIC_INFO_PAYMENT_SIGNING.getType().equals(step) && (!WxCheckAuditStatus.SUCCESS.getStatus().equals(shopOpenDraft.getBasicInfoStatus()) || !WxCheckAuditStatus.SUCCESS.getStatus().equals(shopOpenDraft.getPaySignStatus()))) {
            // 提交小店基本信息，支付，签约
            this.submitBasicInfo(shopOpenDraft);
            // Step three works the same way for basic info and payment signing. submitBasicInfo
            // throws on failure, which skips this update.
            ShopOpenDraft updateStatus = new ShopOpenDraft();
            updateStatus.setId(shopOpenDraft.getId());
            updateStatus.setBasicInfoStatus(WxCheckAuditStatus.SUBMITTED_REVIEW.getStatus());
            updateStatus.setPaySignStatus(WxCheckAuditStatus.SUBMITTED_REVIEW.getStatus());
            shopOpenDraftMapper.updateByPrimaryKeySelective(updateStatus);
        }
    }

    @Override
    public StepRespDto step() {
        // Reports the user's position in the flow. An open shop returns early with only
        // shopAvailable set; otherwise the newest register log picks one of the path-specific
        // builders.
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "用户未登录");
        final StepRespDto respDto = new StepRespDto();

        AppletInfo appletInfo = this.selectByBizId(currentUserInfo.getBizId());
        log.info("step appletInfo:{}", appletInfo);
        // 已开通开店
        if (appletInfo != null && ShopAvailableStatus.AVAILABLE.getStatus().equals(appletInfo.getShopAvailable())) {
            respDto.setShopAvailable(ShopAvailableStatus.AVAILABLE.getStatus());
            return respDto;
        }

        // The newest register-type choice for this bizId, as appended by submitType.
        ShopRegisterLog shopRegisterLog = shopRegisterLogMapper.selectLastLogByBizId(currentUserInfo.getBizId());
        // With no choice on record, the user has never started, so the result is the never type,
        // not available, not authorized, and step one waiting to start.
        if (shopRegisterLog == null) {
            respDto.setType(RegisterType.NEVER.getType());
            respDto.setShopAvailable(ShopAvailableStatus.UNAVAILABLE.getStatus());
            respDto.setIsAuth(AppletAuthStatus.UNAUTHORIZED.getStatus());
            respDto.setStatus(RegisterStepStatus.WAIT_START.getStatus());
            respDto.setStep(RegisterStep.ONE_REGISTER_SHOP_AND_AUTHORIZE.getType());
            return respDto;
        }

        int registerType = shopRegisterLog.getRegisterType();
        log.info("step shopRegisterLog registerType:{}", registerType);
        RegisterType type = RegisterType.getByType(registerType);
        // The create-shop path works from the draft; bind-shop and authorize-applet share the
        // authorization check, with their own type echoed back; the register-applet path reports
        // the fast-register progress.
        switch (type) {
            case CREATE_SHOP:
                return this.stepByCreateShop(currentUserInfo);
            case BIND_SHOP:
            case AUTHORIZE_APPLET:
                return this.stepByAuthorize(type.getType(), appletInfo);
            case REGISTER_APPLET:
                return this.stepByRegisterApplet(appletInfo);
            // Any other type falls back to the never-started flags, without a step or status.
            default:
                respDto.setType(RegisterType.NEVER.getType());
                respDto.setShopAvailable(ShopAvailableStatus.UNAVAILABLE.getStatus());
                respDto.setIsAuth(AppletAuthStatus.UNAUTHORIZED.getStatus());
        }
        return respDto;
    }

    /**
     * With no applet row, the result is unavailable and unauthorized. Otherwise the fast-register
     * sub-statuses from appletRegisterService are copied in when it returns a result, and the
     * applet's own shop and auth flags are always added.
     */
    private StepRespDto stepByRegisterApplet(AppletInfo appletInfo) {
        StepRespDto respDto = new StepRespDto();
        respDto.setType(RegisterType.REGISTER_APPLET.getType());
        if (appletInfo == null) {
            respDto.setShopAvailable(ShopAvailableStatus.UNAVAILABLE.getStatus());
            respDto.setIsAuth(AppletAuthStatus.UNAUTHORIZED.getStatus());
            return respDto;
        }
        FastRegisterInfoResp fastRegisterInfoResp = appletRegisterService.fastRegisterInfo();
        // With no fast-register info, only the applet's own flags are reported.
        if (fastRegisterInfoResp == null) {
            respDto.setShopAvailable(appletInfo.getShopAvailable());
            respDto.setIsAuth(appletInfo.getAuthStatus());
            return respDto;
        }
        respDto.setRegisterStatus(fastRegisterInfoResp.getRegisterStatus());
        respDto.setNameStatus(fastRegisterInfoResp.getNameStatus());
        respDto.setHeadImgStatus(fastRegisterInfoResp.getHeadImgStatus());
        respDto.setDescStatus(fastRegisterInfoResp.getDescStatus());
        respDto.setCatStatus(fastRegisterInfoResp.getCatStatus());
        respDto.setDomainStatus(fastRegisterInfoResp.getDomainStatus());
        respDto.setSearchStatus(fastRegisterInfoResp.getSearchStatus());
        respDto.setCommitCodeStatus(fastRegisterInfoResp.getCommitCodeStatus());
        respDto.setShopAvailable(appletInfo.getShopAvailable());
        respDto.setIsAuth(appletInfo.getAuthStatus());
        return respDto;
    }

    /**
     * step() has already returned for an available shop, so here shopAvailable is either
     * UNAVAILABLE or left unset. For example, an authorized applet whose flag is UNAVAILABLE gives
     * isAuth = the stored auth status and shopAvailable = UNAVAILABLE.
     */
    private StepRespDto stepByAuthorize(Integer registerType, AppletInfo appletInfo) {
        StepRespDto respDto = new StepRespDto();
        respDto.setType(registerType);
        log.info("stepByAuthorize appletInfo:{}", appletInfo);
        if (appletInfo == null) {
            respDto.setShopAvailable(ShopAvailableStatus.UNAVAILABLE.getStatus());
            respDto.setIsAuth(AppletAuthStatus.UNAUTHORIZED.getStatus());
            return respDto;
        }

        // An unauthorized applet reports both flags as negative, whatever its shop flag says.
        if (AppletAuthStatus.UNAUTHORIZED.getStatus().equals(appletInfo.getAuthStatus())) {
            respDto.setShopAvailable(ShopAvailableStatus.UNAVAILABLE.getStatus());
            respDto.setIsAuth(AppletAuthStatus.UNAUTHORIZED.getStatus());
            return respDto;
        }
        if (ShopAvailableStatus.UNAVAILABLE.getStatus().equals(appletInfo.getShopAvailable())) {
            respDto.setShopAvailable(ShopAvailableStatus.UNAVAILABLE.getStatus());
        }
        respDto.setIsAuth(appletInfo.getAuthStatus());
        return respDto;
    }

    /**
     * Matches a non-deleted applet row of the WX_SHOP business type for the bizId. submitInfo,
     * step and stepByCreateShop all use it to read the shop and auth flags.
     */
    private AppletInfo selectByBizId(Long bizId) {
        AppletInfo isExist = new AppletInfo();
        isExist.setIsDeleted(0);
        isExist.setBizId(bizId);
        isExist.setBusinessType(AppletUseBusinessType.WX_SHOP.getType());
        return appletInfoMapper.selectOne(isExist);
    }

    private StepRespDto stepByCreateShop(CurrentUserInfo userInfo) {
        StepRespDto respDto = new StepRespDto();
        respDto.setType(RegisterType.CREATE_SHOP.getType());

        // 查询当前账号是否已经授权校验
        AppletInfo appletInfo = this.selectByBizId(userInfo.getBizId());
        log.info("stepByCreateShop appletInfo:{}", appletInfo);
        // Only an applet row marked as unauthorized stops here. When there is no row at all, the
        // draft check below still runs, since the draft flow begins before any applet exists.
        if (appletInfo != null && AppletAuthStatus.UNAUTHORIZED.getStatus().equals(appletInfo.getAuthStatus())) {
            respDto.setShopAvailable(ShopAvailableStatus.UNAVAILABLE.getStatus());
            respDto.setIsAuth(AppletAuthStatus.UNAUTHORIZED.getStatus());
            return respDto;
        }

        ShopOpenDraft shopOpenDraftIsExist = new ShopOpenDraft();
        shopOpenDraftIsExist.setBizId(userInfo.getBizId());
        shopOpenDraftIsExist.setIsDeleted(0);
        // This lookup also requires isDeleted = 0, and the draft it finds decides the reported
        // step and status.
        ShopOpenDraft existShopOpenDraft = shopOpenDraftMapper.selectOne(shopOpenDraftIsExist);
        log.info("stepByCreateShop existShopOpenDraft:{}", existShopOpenDraft);
        // With no draft, the create-shop path is reported as step one, waiting to start.
        if (existShopOpenDraft == null) {
            respDto.setShopAvailable(ShopAvailableStatus.UNAVAILABLE.getStatus());
            respDto.setIsAuth(AppletAuthStatus.UNAUTHORIZED.getStatus());
            respDto.setStatus(RegisterStepStatus.WAIT_START.getStatus());
            respDto.setStep(RegisterStep.ONE_REGISTER_SHOP_AND_AUTHORIZE.getType());
            return respDto;
        }

        return this.stepByCreateShopUnfinished(existShopOpenDraft);
    }

    /**
     * Starts from unavailable, unauthorized and the draft's own step number, then works out the
     * status from the stored statuses of that step. A combination not named in a branch leaves the
     * status unset.
     */
    private StepRespDto stepByCreateShopUnfinished(ShopOpenDraft shopOpenDraft) {
        StepRespDto respDto = new StepRespDto();
        respDto.setType(RegisterType.CREATE_SHOP.getType());
        respDto.setShopAvailable(ShopAvailableStatus.UNAVAILABLE.getStatus());
        respDto.setIsAuth(AppletAuthStatus.UNAUTHORIZED.getStatus());
        respDto.setStep(shopOpenDraft.getStep());
        // Step-one mapping: null gives WAIT_START; SUBMITTED_REVIEW or WAIT_SIGN gives PENDING;
        // SUCCESS gives SUCCESS; any other value gives FAIL with the stored reject reasons, or the
        // NO_SEND_OR_INVALID description when none were stored.
        if (RegisterStep.ONE_REGISTER_SHOP_AND_AUTHORIZE.getType().equals(shopOpenDraft.getStep())) {
            if (shopOpenDraft.getRegisterStatus() == null) {
                respDto.setStatus(RegisterStepStatus.WAIT_START.getStatus());
            } else if (WxRegisterStatus.SUBMITTED_REVIEW.getStatus().equals(shopOpenDraft.getRegisterStatus())) {
                respDto.setStatus(RegisterStepStatus.PENDING.getStatus());
            } else if (WxRegisterStatus.SUCCESS.getStatus().equals(shopOpenDraft.getRegisterStatus())) {
                respDto.setStatus(RegisterStepStatus.SUCCESS.getStatus());
            } else if (WxRegisterStatus.WAIT_SIGN.getStatus().equals(shopOpenDraft.getRegisterStatus())) {
                respDto.setStatus(RegisterStepStatus.PENDING.getStatus());
            } else {
                respDto.setStatus(RegisterStepStatus.FAIL.getStatus());
                respDto.setFailMsg(StringUtils.isBlank(shopOpenDraft.getRejectReasons()) ? WxRegisterStatus.NO_SEND_OR_INVALID.getDesc() : shopOpenDraft.getRejectReasons());
            }
        } else if (RegisterStep.TWO_SUBMIT_PAYMENT_QUALIFICATION_VERIFY_ACCOUNT.getType().equals(shopOpenDraft.getStep())) {
            // A draft only reaches step two after checkAuditStatus sees registration succeed, so
            // authorization is reported from here on.
            respDto.setIsAuth(AppletAuthStatus.AUTHORIZED.getStatus());
            // The tests run in order. With no merchant status yet, the answer is WAIT_START; after
            // that, the basic-info and merchant-info values stored by checkAuditStatus decide the
            // status.
            if (shopOpenDraft.getMerchantInfoStatus() == null) {
                respDto.setStatus(RegisterStepStatus.WAIT_START.getStatus());
            } else if (WxCheckAuditStatus.NORMAL_OPERABLE.getStatus().equals(shopOpenDraft.getBasicInfoStatus())) {
                respDto.setStatus(RegisterStepStatus.SUCCESS.getStatus());
            } else if (WxCheckAuditStatus.REVIEW_FAILED_REJECTED.getStatus().equals(shopOpenDraft.getMerchantInfoStatus())) {
                respDto.setStatus(RegisterStepStatus.FAIL.getStatus());
                respDto.setFailMsg(shopOpenDraft.getRejectReasons());
            } else if (WxCheckAuditStatus.SUBMITTED_REVIEW.getStatus().equals(shopOpenDraft.getMerchantInfoStatus())) {
                // While merchant info is under review, an account-verify status of NORMAL_OPERABLE
                // means checkAuditStatus stored a legal-person validation URL. That URL is
                // returned as verifyUrl, with the status WAIT_SCAN.
                if (WxCheckAuditStatus.NORMAL_OPERABLE.getStatus().equals(shopOpenDraft.getAcctVerifyStatus())) {
                    respDto.setStatus(RegisterStepStatus.WAIT_SCAN.getStatus());
                    respDto.setVerifyUrl(shopOpenDraft.getLegalValidationUrl());
                } else {
                    respDto.setStatus(RegisterStepStatus.PENDING.getStatus());
                }
            }
        } else if (RegisterStep.THREE_SHOP_BASIC_INFO_PAYMENT_SIGNING.getType().equals(shopOpenDraft.getStep())) {
            // NOT_OPERABLE is the basic-info value checkAuditStatus writes when it moves a draft
            // to step three, so here it means step three has not been submitted yet.
            if (WxCheckAuditStatus.NOT_OPERABLE.getStatus().equals(shopOpenDraft.getBasicInfoStatus())) {
                respDto.setStatus(RegisterStepStatus.WAIT_START.getStatus());
            } else if (WxCheckAuditStatus.SUBMITTED_REVIEW.getStatus().equals(shopOpenDraft.getBasicInfoStatus())) {
                // While basic info is under review, a pay-sign status of NORMAL_OPERABLE means a
                // signing URL is waiting to be scanned.
                if (WxCheckAuditStatus.NORMAL_OPERABLE.getStatus().equals(shopOpenDraft.getPaySignStatus())) {
                    respDto.setStatus(RegisterStepStatus.WAIT_SCAN.getStatus());
                    respDto.setVerifyUrl(shopOpenDraft.getSignUrl());
                } else {
                    respDto.setStatus(RegisterStepStatus.PENDING.getStatus());
                }
            } else if (WxCheckAuditStatus.REVIEW_FAILED_REJECTED.getStatus().equals(shopOpenDraft.getBasicInfoStatus())) {
                respDto.setStatus(RegisterStepStatus.FAIL.getStatus());
                respDto.setFailMsg(shopOpenDraft.getRejectReasons());
            } else if (WxCheckAuditStatus.SUCCESS.getStatus().equals(shopOpenDraft.getBasicInfoStatus())) {
                respDto.setShopAvailable(ShopAvailableStatus.AVAILABLE.getStatus());
                respDto.setStatus(RegisterStepStatus.SUCCESS.getStatus());
            }
        }

        return respDto;
    }

    /**
     * 注册小店
     */
    private String registerShop(ShopOpenDraft shopOpenDraft) {
        // Returns null on success or a message on failure. The failure has already been written
        // onto the draft by then, and openShop turns any non-blank result into an exception.
        SuperAdministratorInfoDto superAdministratorInfo;
        try {
            // Admin info that cannot be parsed is stored as a rejection with a fixed message, and
            // the same message is returned.
            superAdministratorInfo = JSON.parseObject(shopOpenDraft.getSuperAdministratorInfo(), SuperAdministratorInfoDto.class);
        } catch (Exception e) {
            log.error("registerShop,解析superAdministratorInfo异常", e);
            this.updateShopOpenDraftWhenRegisterShopFail(shopOpenDraft.getId(), "超管信息格式有误，请检查");
            return "超管信息格式有误，请检查";
        }
        RegisterShopReq registerShopReq = new RegisterShopReq();
        registerShopReq.setWxName(superAdministratorInfo.getWxName());
        registerShopReq.setIdCardName(superAdministratorInfo.getName());
        registerShopReq.setIdCardNumber(superAdministratorInfo.getIdCardNumber());
        registerShopReq.setApiOpenStoreType(WxRegisterType.COMPLETE_STORE.getType());
        // The authorization page URL comes from appletAccessTokenService, and the ID name and
        // number come from the super-administrator JSON saved at step one.
        registerShopReq.setAuthPageUrl(appletAccessTokenService.getShopAuthUrl());

        log.info("registerShop registerShopReq:{}", registerShopReq);
        // The component token is used because the shop's applet appid does not exist until WeChat
        // reports it through checkAuditStatus.
        ErrorCode errorCode = wxShopRegisterAPI.registerShop(componentTokenService.getComponentAccessToken(), registerShopReq);
        log.info("registerShop,errorCode:{}", errorCode);
        // Any non-zero errcode counts as failure, and WeChat's errmsg is stored as the reject
        // reason and returned.
        if (errorCode.getErrCode() != 0) {
            this.updateShopOpenDraftWhenRegisterShopFail(shopOpenDraft.getId(), errorCode.getErrMsg());
            return errorCode.getErrMsg();
        }

        return null;
    }

    /**
     * Writes only the rejected status, the reject reason and the id onto the draft;
     * stepByCreateShopUnfinished shows the stored reason back as failMsg.
     */
    private void updateShopOpenDraftWhenRegisterShopFail(Long shopOpenDraftId, String failMsg) {
        ShopOpenDraft update = new ShopOpenDraft();
        update.setRegisterStatus(WxCheckAuditStatus.REVIEW_FAILED_REJECTED.getStatus());
        update.setRejectReasons(failMsg);
        update.setId(shopOpenDraftId);
        shopOpenDraftMapper.updateByPrimaryKeySelective(update);
    }

    /**
     * Builds the step-two request from the draft's JSON columns and turns every image URL into
     * uploaded WeChat media with the registered appid's token. Any parse, upload or API failure
     * throws BusinessException, so nothing is sent with missing parts.
     */
    private void submitMerchantInfo(ShopOpenDraft shopOpenDraft) {
        SubmitMerchantInfoReq req = new SubmitMerchantInfoReq();
        req.setAppId(null);
        // subjectType must have been saved at step two; toString on a null value would throw
        // NullPointerException.
        req.setSubjectType(shopOpenDraft.getSubjectType().toString());
        BusiLicenseDto busiLicenseDto;
        try {
            busiLicenseDto = JSON.parseObject(shopOpenDraft.getBusiLicense(), BusiLicenseDto.class);
        } catch (Exception e) {
            log.error("submitMerchantInfo,解析busiLicenseDto异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }
        BusiLicense busiLicense = new BusiLicense();
        // Spring's copyProperties copies properties whose names and types match; the picture and
        // end date are then set by hand below.
        BeanUtils.copyProperties(busiLicenseDto, busiLicense);
        // A blank licence end date is sent as the literal "长期", not as a date.
        if (StringUtils.isBlank(busiLicense.getEndDate())) {
            busiLicense.setEndDate("长期");
        }
        // The stored picture value is a URL; it is uploaded and the returned PicFile replaces
        // whatever the property copy put there.
        UploadImgResp uploadImgResp = this.imgUrlToMediaId(shopOpenDraft.getRegisteredAppid(), busiLicenseDto.getPicFile());
        busiLicense.setPicFile(uploadImgResp.getPicFile());
        req.setBusiLicense(busiLicense);
        IdCardInfoDto idCardInfoDto;
        try {
            idCardInfoDto = JSON.parseObject(shopOpenDraft.getIdCardInfo(), IdCardInfoDto.class);
        } catch (Exception e) {
            log.error("submitMerchantInfo,解析idCardInfoDto异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }
        IdCardInfo idCardInfo = new IdCardInfo();
        BeanUtils.copyProperties(idCardInfoDto, idCardInfo);
        if (StringUtils.isBlank(idCardInfo.getEndDate())) {
            idCardInfo.setEndDate("长期");
        }
        UploadImgResp portraitUploadImgResp = this.imgUrlToMediaId(shopOpenDraft.getRegisteredAppid(), idCardInfoDto.getPortraitPicFile());
        idCardInfo.setPortraitPicFile(portraitUploadImgResp.getPicFile());
        UploadImgResp nationUploadImgResp = this.imgUrlToMediaId(shopOpenDraft.getRegisteredAppid(), idCardInfoDto.getNationPicFile());
        idCardInfo.setNationPicFile(nationUploadImgResp.getPicFile());
        req.setIdCardInfo(idCardInfo);
        SuperAdministratorInfoDto superAdministratorInfoDto;
        try {
            superAdministratorInfoDto = JSON.parseObject(shopOpenDraft.getSuperAdministratorInfo(), SuperAdministratorInfoDto.class);
        } catch (Exception e) {
            log.error("submitMerchantInfo,解析superAdministratorInfoDto异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }
        SuperAdministratorInfo superAdministratorInfo = new SuperAdministratorInfo();
        BeanUtils.copyProperties(superAdministratorInfoDto, superAdministratorInfo);
        // The admin type depends on the ID numbers. When the admin's number equals the ID card's
        // number, the admin is LEGAL_PERSON_OR_OPERATOR; otherwise the admin is CHARGE. The card's
        // ID number must be non-null for equals to work.
        if (idCardInfo.getIdCardNumber().equals(superAdministratorInfoDto.getIdCardNumber())) {
            superAdministratorInfo.setType(WxSuperAdminType.LEGAL_PERSON_OR_OPERATOR.getType().toString());
        } else {
            superAdministratorInfo.setType(WxSuperAdminType.CHARGE.getType().toString());
        }
        // The phone must be all digits: Long.valueOf throws NumberFormatException on anything else.
        // The ID number goes as written, as it may end in the check letter X.
        superAdministratorInfo.setPhone(Long.valueOf(superAdministratorInfoDto.getPhone()));
        superAdministratorInfo.setIdCardNumber(superAdministratorInfoDto.getIdCardNumber());
        req.setSuperAdministratorInfo(superAdministratorInfo);
        req.setMerchantShortName(shopOpenDraft.getMerchantShortname());
        // submitInfo stores a missing list as an empty string, so this block runs only when
        // qualification URLs were given. Each URL is uploaded and only the media id is kept, in
        // the order given.
        if (StringUtils.isNotBlank(shopOpenDraft.getSpecialQualification())) {
            List<String> specialQualifications;
            try {
                specialQualifications = JSON.parseArray(shopOpenDraft.getSpecialQualification(), String.class);
            } catch (Exception e) {
                log.error("submitMerchantInfo,解析specialQualifications异常", e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
            }
            List<String> picFileList = new ArrayList<>();
            for (String sq : specialQualifications) {
                UploadImgResp specialQualificationUploadImgResp = this.imgUrlToMediaId(shopOpenDraft.getRegisteredAppid(), sq);
                PicFile picFile = specialQualificationUploadImgResp.getPicFile();
                picFileList.add(picFile.getMediaId());
            }
            SpecialQualification specialQualification = new SpecialQualification();
            specialQualification.setPicFileList(picFileList);
            req.setSpecialQualification(specialQualification);
        }
        // Supplementary material reuses SpecialQualification as a plain holder for a list of
        // picture media ids.
        if (StringUtils.isNotBlank(shopOpenDraft.getSupplementaryMaterial())) {
            List<String> supplementaryMaterials;
            try {
                supplementaryMaterials = JSON.parseArray(shopOpenDraft.getSupplementaryMaterial(), String.class);
            } catch (Exception e) {
                log.error("submitMerchantInfo,解析supplementaryMaterial异常", e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
            }
            List<String> picFileList = new ArrayList<>();
            for (String sq : supplementaryMaterials) {
                UploadImgResp supplementaryMaterialUploadImgResp = this.imgUrlToMediaId(shopOpenDraft.getRegisteredAppid(), sq);
                PicFile picFile = supplementaryMaterialUploadImgResp.getPicFile();
                picFileList.add(picFile.getMediaId());
            }
            SpecialQualification supplementaryMaterial = new SpecialQualification();
            supplementaryMaterial.setPicFileList(picFileList);
            req.setSupplementaryMaterial(supplementaryMaterial);
        }
        if (StringUtils.isNotBlank(shopOpenDraft.getSupplementaryDesc())) {
            req.setSupplementaryDesc(shopOpenDraft.getSupplementaryDesc());
        }

        log.info("submitMerchantInfo req:{}", req);
        // Uses the registered appid's token, so this needs checkAuditStatus to have saved
        // registeredAppid during step one.
        ErrorCode errorCode = wxShopRegisterAPI.submitMerchantInfo(appletAccessTokenService.getAccessToken(shopOpenDraft.getRegisteredAppid()), req);
        log.info("submitMerchantInfo,errorCode:{}", errorCode);
        // On a non-zero errcode, the merchant status is set to rejected with WeChat's message,
        // then BusinessException stops openShop from marking the step as under review.
        if (errorCode.getErrCode() != 0) {
            this.updateShopOpenDraftWhenMerchantInfoFail(shopOpenDraft.getId(), errorCode.getErrMsg());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, errorCode.getErrMsg());
        }
    }

    /**
     * Makes up to three upload attempts, and only WeixinException is retried; any other exception
     * propagates at once. For example, fail, fail, success returns the third response; three
     * failures take retry from 3 to 0, end the loop and throw BusinessException.
     */
    private UploadImgResp imgUrlToMediaId(String appId, String url) {
        int retry = 3;
        while (retry != 0) {
            try {
                return wxShopUtilAPI.uploadImg(appletAccessTokenService.getAccessToken(appId), 1, 0, url, null);
            } catch (WeixinException e) {
                retry--;
                log.error("submitMerchantInfo,上传特殊资质异常,剩余重试次数:{}", retry, e);
            }
        }
        log.error("submitMerchantInfo,上传特殊资质异常");
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
    }

    /**
     * Marks merchant info as rejected with the message; the step-two branch of
     * stepByCreateShopUnfinished shows this as FAIL.
     */
    private void updateShopOpenDraftWhenMerchantInfoFail(Long shopOpenDraftId, String failMsg) {
        ShopOpenDraft update = new ShopOpenDraft();
        update.setMerchantInfoStatus(WxCheckAuditStatus.REVIEW_FAILED_REJECTED.getStatus());
        update.setRejectReasons(failMsg);
        update.setId(shopOpenDraftId);
        shopOpenDraftMapper.updateByPrimaryKeySelective(update);
    }

    /**
     * Marks basic info as rejected with the message; the step-three branch of
     * stepByCreateShopUnfinished shows this as FAIL.
     */
    private void updateShopOpenDraftWhenBasicInfoFail(Long shopOpenDraftId, String failMsg) {
        ShopOpenDraft update = new ShopOpenDraft();
        update.setBasicInfoStatus(WxCheckAuditStatus.REVIEW_FAILED_REJECTED.getStatus());
        update.setRejectReasons(failMsg);
        update.setId(shopOpenDraftId);
        shopOpenDraftMapper.updateByPrimaryKeySelective(update);
    }

    /**
     * Builds the step-three request from the name, return-address and company-address JSON. Unlike
     * the merchant request, the appId is set here. A parse or API failure throws
     * BusinessException.
     */
    private void submitBasicInfo(ShopOpenDraft shopOpenDraft) {
        SubmitBasicInfoReq req = new SubmitBasicInfoReq();
        req.setAppId(shopOpenDraft.getRegisteredAppid());
        NameInfoDto nameInfoDto;
        try {
            nameInfoDto = JSON.parseObject(shopOpenDraft.getNameInfo(), NameInfoDto.class);
        } catch (Exception e) {
            log.error("submitBasicInfo,解析nameInfo异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }
        NameInfo nameInfo = new NameInfo();
        BeanUtils.copyProperties(nameInfoDto, nameInfo);
        req.setNameInfo(nameInfo);
        ReturnInfoDto returnInfo;
        try {
            returnInfo = JSON.parseObject(shopOpenDraft.getReturnInfo(), ReturnInfoDto.class);
        } catch (Exception e) {
            log.error("submitBasicInfo,解析returnInfo异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }
        ReturnInfo wxReturnInfo = new ReturnInfo();
        AddressInfo addressInfo = new AddressInfo();
        // The return address and the company address are both stored with the ReturnInfoDto shape.
        // Properties whose names match are copied into AddressInfo, and the mail field is set on
        // the outer ReturnInfo by hand.
        BeanUtils.copyProperties(returnInfo, addressInfo);
        wxReturnInfo.setAddressInfo(addressInfo);
        wxReturnInfo.setMail(returnInfo.getMail());
        ReturnInfoDto companyAddress;
        try {
            companyAddress = JSON.parseObject(shopOpenDraft.getCompanyAddress(), ReturnInfoDto.class);
        } catch (Exception e) {
            log.error("submitBasicInfo,解析companyAddress异常", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }
        AddressInfo wxCompanyAddress = new AddressInfo();
        BeanUtils.copyProperties(companyAddress, wxCompanyAddress);
        wxReturnInfo.setCompanyAddress(wxCompanyAddress);
        req.setReturnInfo(wxReturnInfo);
        log.info("submitBasicInfo,req:{}", req);
        // A non-zero errcode marks basic info as rejected and throws, so openShop does not write
        // SUBMITTED_REVIEW.
        ErrorCode errorCode = wxShopRegisterAPI.submitBasicinfo(appletAccessTokenService.getAccessToken(shopOpenDraft.getRegisteredAppid()), req);
        if (errorCode.getErrCode() != 0) {
            this.updateShopOpenDraftWhenBasicInfoFail(shopOpenDraft.getId(), errorCode.getErrMsg());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, errorCode.getErrMsg());
        }
    }

    /**
     * 查询未完成开店草稿的审核状态并更新
     */
    @Override
    public void checkAuditStatus() {
        // Reads the drafts returned by selectListByNotOpen, given the step-three number and the
        // SUCCESS status. Each draft is moved forward by at most one stage per run: registration,
        // then merchant info, then basic info and signing.
        List<ShopOpenDraft> shopOpenDrafts = shopOpenDraftMapper.selectListByNotOpen(RegisterStep.THREE_SHOP_BASIC_INFO_PAYMENT_SIGNING.getType(), WxCheckAuditStatus.SUCCESS.getStatus());
        log.info("本次查询开店状态的数量:{}", shopOpenDrafts.size());
        if (CollectionUtils.isEmpty(shopOpenDrafts)) {
            return;
        }
        SuperAdministratorInfoDto superAdministratorInfo;
        String wxName;
        CheckAuditStatusResp checkAuditStatusResp;
        CheckAuditStatusData data;
        for (ShopOpenDraft draft : shopOpenDrafts) {
            log.info("current draft:{}", draft.toString());
            try {
                // A draft whose admin JSON cannot be parsed is skipped; its wxName is the key
                // WeChat uses to look up the audit.
                superAdministratorInfo = JSON.parseObject(draft.getSuperAdministratorInfo(), SuperAdministratorInfoDto.class);
            } catch (Exception e) {
                log.error("解析superAdministratorInfo异常", e);
                continue;
            }
            wxName = superAdministratorInfo.getWxName();
            try {
                // Before WeChat has returned an appid the component token is used; after that, the
                // applet's own token is used.
                checkAuditStatusResp = wxShopRegisterAPI.checkAuditStatus(StringUtils.isBlank(draft.getRegisteredAppid()) ? componentTokenService.getComponentAccessToken() : appletAccessTokenService.getAccessToken(draft.getRegisteredAppid()), wxName);
            } catch (Exception e) {
                log.error("checkAuditStatus,error!", e);
                // A failed status query only skips this draft, so one bad draft does not stop the
                // rest of the run.
                continue;
            }
            data = checkAuditStatusResp.getData();
            log.info("checkAuditStatus,result:{}", data);
            // The first time WeChat reports an appid, it is saved onto the draft, so later token
            // lookups and the step-two and step-three submissions can use it.
            if (StringUtils.isBlank(draft.getRegisteredAppid()) && StringUtils.isNotBlank(data.getRegisterAppId())) {
                draft.setRegisteredAppid(data.getRegisterAppId());
                shopOpenDraftMapper.updateByPrimaryKeySelective(draft);
            }
            String auditRejectReasons = data.getAuditRejectReasons();
            int registerStatus = data.getRegisterStatus();
            // Until registration is SUCCESS, only this stage is updated. SUCCESS moves the draft
            // to step two and records the appid; any other value stores WeChat's status and reject
            // reasons, which step() then reports as pending or failed.
            if (!WxRegisterStatus.SUCCESS.getStatus().equals(draft.getRegisterStatus())) {
                ShopOpenDraft updateRegisterStatus = new ShopOpenDraft();
                updateRegisterStatus.setId(draft.getId());
                if (WxRegisterStatus.SUCCESS.getStatus().equals(registerStatus)) {
                    updateRegisterStatus.setStep(RegisterStep.TWO_SUBMIT_PAYMENT_QUALIFICATION_VERIFY_ACCOUNT.getType());
                    updateRegisterStatus.setRegisterStatus(registerStatus);
                    updateRegisterStatus.setRegisteredAppid(data.getRegisterAppId());
                } else {
                    updateRegisterStatus.setRegisterStatus(registerStatus);
                    updateRegisterStatus.setRejectReasons(auditRejectReasons);
                }
                shopOpenDraftMapper.updateByPrimaryKeySelective(updateRegisterStatus);
                continue;
            }

            int merchantInfoStatus = data.getMerchantInfoStatus();
            int acctVerifyStatus = data.getAcctVerifyStatus();
            int basicInfoStatus = data.getBasicInfoStatus();
            // Merchant stage, tested in order. A rejection stores the status and the reasons. An
            // account-verify value of NORMAL_OPERABLE stores the validation URL for scanning. A
            // basic-info value of NORMAL_OPERABLE means merchant info passed, so the draft moves
            // to step three with merchant SUCCESS and basic info NOT_OPERABLE. Any other result
            // changes nothing.
            if (!WxCheckAuditStatus.SUCCESS.getStatus().equals(draft.getMerchantInfoStatus())) {
                ShopOpenDraft updateDraft = new ShopOpenDraft();
                updateDraft.setId(draft.getId());
                if (WxCheckAuditStatus.REVIEW_FAILED_REJECTED.getStatus().equals(merchantInfoStatus)) {
                    updateDraft.setMerchantInfoStatus(merchantInfoStatus);
                    updateDraft.setId(draft.getId());
                    updateDraft.setRejectReasons(auditRejectReasons);
                    shopOpenDraftMapper.updateByPrimaryKeySelective(updateDraft);
                    continue;
                }
                if (WxCheckAuditStatus.NORMAL_OPERABLE.getStatus().equals(acctVerifyStatus)) {
                    updateDraft.setAcctVerifyStatus(acctVerifyStatus);
                    updateDraft.setLegalValidationUrl(data.getLegalValidationUrl());
                    shopOpenDraftMapper.updateByPrimaryKeySelective(updateDraft);
                    continue;
                }
                if (WxCheckAuditStatus.NORMAL_OPERABLE.getStatus().equals(basicInfoStatus)) {
                    updateDraft.setStep(RegisterStep.THREE_SHOP_BASIC_INFO_PAYMENT_SIGNING.getType());
                    updateDraft.setMerchantInfoStatus(WxCheckAuditStatus.SUCCESS.getStatus());
                    updateDraft.setBasicInfoStatus(WxCheckAuditStatus.NOT_OPERABLE.getStatus());
                    shopOpenDraftMapper.updateByPrimaryKeySelective(updateDraft);
                }
                continue;
            }

            int paySignStatus = data.getPaySignStatus();
            // Basic-info stage. A rejection stores the reasons. A pay-sign value of
            // NORMAL_OPERABLE stores the signing URL. A pay-sign value of SUCCESS completes the
            // draft and marks the applet's shop as available.
            if (!WxCheckAuditStatus.SUCCESS.getStatus().equals(draft.getBasicInfoStatus())) {
                ShopOpenDraft updateDraft = new ShopOpenDraft();
                updateDraft.setId(draft.getId());
                if (WxCheckAuditStatus.REVIEW_FAILED_REJECTED.getStatus().equals(basicInfoStatus)) {
                    updateDraft.setBasicInfoStatus(basicInfoStatus);
                    updateDraft.setRejectReasons(auditRejectReasons);
                    shopOpenDraftMapper.updateByPrimaryKeySelective(updateDraft);
                    continue;
                }
                if (WxCheckAuditStatus.NORMAL_OPERABLE.getStatus().equals(paySignStatus)) {
                    updateDraft.setPaySignStatus(paySignStatus);
                    updateDraft.setSignUrl(data.getSignUrl());
                    shopOpenDraftMapper.updateByPrimaryKeySelective(updateDraft);
                    continue;
                }
                if (WxCheckAuditStatus.SUCCESS.getStatus().equals(paySignStatus)) {
                    updateDraft.setPaySignStatus(paySignStatus);
                    updateDraft.setBasicInfoStatus(WxCheckAuditStatus.SUCCESS.getStatus());
                    shopOpenDraftMapper.updateByPrimaryKeySelective(updateDraft);
                    this.updateAppletInfoAvailable(draft.getRegisteredAppid());
                }
            }
        }
    }

    /**
     * Looks up the applet by the registered appid and sets its shop flag to AVAILABLE. A missing
     * row is ignored. After this, step() and submitInfo treat the shop as open.
     */
    private void updateAppletInfoAvailable(String appId) {
        AppletInfo appletInfo = appletInfoMapper.queryByAppId(appId);
        if (appletInfo != null) {
            appletInfo.setShopAvailable(ShopAvailableStatus.AVAILABLE.getStatus());
            appletInfoMapper.updateByPrimaryKeySelective(appletInfo);
        }
    }

    @Override
    public SubmitInfoDto getSubmitInfo() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        SubmitInfoDto dto = new SubmitInfoDto();
        ShopOpenDraft isExistDraft = new ShopOpenDraft();
        isExistDraft.setBizId(currentUserInfo.getBizId());
        ShopOpenDraft shopOpenDraft = shopOpenDraftMapper.selectOne(isExistDraft);
        if (shopOpenDraft == null) {
            return dto;
        }
        dto.setStep(shopOpenDraft.getStep());
        dto.setNum(shopOpenDraft.getNum());
        dto.setSubjectType(shopOpenDraft.getSubjectType());
        BusiLicenseDto busiLicenseDto = JSON.parseObject(shopOpenDraft.getBusiLicense(), BusiLicenseDto.class);
        dto.setBusiLicense(busiLicenseDto);
        dto.setMerchantShortname(shopOpenDraft.getMerchantShortname());
        IdCardInfoDto idCardInfoDto = JSON.parseObject(shopOpenDraft.getIdCardInfo(), IdCardInfoDto.class);
        dto.setIdCardInfo(idCardInfoDto);
        SuperAdministratorInfoDto superAdministratorInfoDto = JSON.parseObject(shopOpenDraft.getSuperAdministratorInfo(), SuperAdministratorInfoDto.class);
        dto.setSuperAdministratorInfo(superAdministratorInfoDto);
        NameInfoDto nameInfoDto = JSON.parseObject(shopOpenDraft.getNameInfo(), NameInfoDto.class);
        dto.setNameInfo(nameInfoDto);
        ReturnInfoDto returnInfoDto = JSON.parseObject(shopOpenDraft.getReturnInfo(), ReturnInfoDto.class);
        dto.setReturnInfo(returnInfoDto);
        ReturnInfoDto companyAddress = JSON.parseObject(shopOpenDraft.getCompanyAddress(), ReturnInfoDto.class);
        dto.setCompanyAddress(companyAddress);
        dto.setSpecialQualification(JSON.parseArray(shopOpenDraft.getSpecialQualification(), String.class));
        dto.setSupplementaryMaterial(JSON.parseArray(shopOpenDraft.getSupplementaryMaterial(), String.class));
        dto.setSupplementaryDesc(shopOpenDraft.getSupplementaryDesc());
        return dto;
    }

    @Override
    public void submitType(SubmitTypeDto dto) {
        dto.validate();
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");

        ShopRegisterLog registerLog = new ShopRegisterLog();
        registerLog.setBizId(userInfo.getBizId());
        registerLog.setCorpId(userInfo.getCorpId());
        registerLog.setRegisterType(dto.getType());
        registerLog.setCreateBy(userInfo.getId());
        registerLog.setUpdateBy(userInfo.getId());
        Date now = new Date();
        registerLog.setCreateTime(now);
        registerLog.setUpdateTime(now);
        registerLog.setIsDeleted(0);
        shopRegisterLogMapper.insert(registerLog);
    }

    @Override
    public void clearLastSubmitType() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "用户未登录");

        ShopRegisterLog registerLog = shopRegisterLogMapper.selectLastLogByBizId(currentUserInfo.getBizId());
        log.info("clearLastSubmitType registerLog:{}", registerLog);
        shopRegisterLogMapper.deleteByPrimaryKey(registerLog.getId());
    }

}
