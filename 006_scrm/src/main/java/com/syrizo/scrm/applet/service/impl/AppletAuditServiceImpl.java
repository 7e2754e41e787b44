/*
 * Runs the mini program submit-for-review flow and handles review callbacks through the WeChat
 * mini program API. auditAndRelease resolves the user and authorized applet, uploads template code
 * (marketing applets directly, others through preSet with domains, search status and the shop
 * plugin), polls the privacy-info check, submits for review, then inserts an AppletAuditRelease
 * row. The FastRegisterDraft row holds the per-step status and reason of the preset steps; each
 * step writes it back on its own. handleAuditCallback later finds the latest AppletAuditRelease of
 * the account, records the outcome and, on success, releases the code and marks the shop
 * available. auditAndReleaseStatus reads that same latest row for display.
 */
package com.syrizo.scrm.applet.service.impl;

import cn.mirevo.scrm.weixin.sdk.api.applet.AppletAccountAPI;
import cn.mirevo.scrm.weixin.sdk.api.applet.AppletCodeManageAPI;
import cn.mirevo.scrm.weixin.sdk.api.applet.AppletPluginAPI;
import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopUtilAPI;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.PluginInfo;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.ApplyPluginReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.CommitCodeReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.SubmitAuditReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.ChangeWxaSearchStatusReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.ModifyDomainReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.SetWebViewDomainReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.AppletPluginListResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.GetCodePrivacyInfoResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.SubmitAuditResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.account.ModifyDomainResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.PicFile;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.UploadImgResp;
import cn.mirevo.scrm.weixin.sdk.exception.WeixinException;
import cn.mirevo.scrm.weixin.token.ComponentTokenService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.req.audit.AuditAndReleaseReq;
import com.syrizo.scrm.applet.dto.resp.EditResp;
import com.syrizo.scrm.applet.dto.resp.audit.AuditAndReleaseStatusResp;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.AppletAuditService;
import com.syrizo.scrm.applet.service.AppletDraftTemplateService;
import com.syrizo.scrm.applet.service.AppletService;
import com.syrizo.scrm.applet.service.shopdatasync.PullDispatchService;
import com.syrizo.scrm.common.component.DistributedLock;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.applet.AppletAuthStatus;
import com.syrizo.scrm.common.enums.applet.ShopAvailableStatus;
import com.syrizo.scrm.common.enums.applet.WxAppletAuditStatus;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.applet.entity.AppletAuditRelease;
import com.syrizo.scrm.dal.applet.entity.AppletVersion;
import com.syrizo.scrm.dal.applet.entity.FastRegisterDraft;
import com.syrizo.scrm.dal.applet.mapper.AppletAuditReleaseMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletVersionMapper;
import com.syrizo.scrm.dal.applet.mapper.FastRegisterDraftMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.enums.AppletCommitCodeStatus;
import com.syrizo.scrm.enums.AppletUseBusinessType;
import com.syrizo.scrm.enums.AuditStatus;
import com.syrizo.scrm.enums.ReleaseStatus;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are all injected; it keeps no mutable state of its own
 * between calls, so shared state lives only in the database rows and the distributed lock.
 */
@Service
public class AppletAuditServiceImpl implements AppletAuditService {
    private static final Logger log = LoggerFactory.getLogger(AppletAuditServiceImpl.class);
    @Resource
    private AppletVersionMapper appletVersionMapper;
    @Resource
    private AppletAuditReleaseMapper appletAuditReleaseMapper;
    @Resource
    private AppletCodeManageAPI appletCodeManageAPI;
    @Resource
    private AppletService appletService;
    @Resource
    private ComponentTokenService componentTokenService;
    @Resource
    private AppletAccessTokenService appletAccessTokenService;
    @Value("${wx.component.appid}")
    private String componentAppId;
    @Resource
    private WxShopUtilAPI wxShopUtilAPI;
    @Autowired
    private DistributedLock lock;
    @Resource
    private AppletInfoMapper appletInfoMapper;
    @Autowired
    private FastRegisterDraftMapper registerDraftMapper;
    @Autowired
    private AppletDraftTemplateService draftTemplateService;
    @Autowired
    private AppletPluginAPI appletPluginAPI;
    @Autowired
    private AppletAccountAPI appletAccountAPI;
    @Resource
    private PullDispatchService pullDispatchService;

    @Value("https://${scrm.domain.scrm-manager}")
    private String domain;
    /**
     * Comma-separated list; each entry is added to the download domains in reqSetDomain.
     */
    @Value("${scrm.applet.appletDownloadDomain}")
    private String appletDownloadDomain;
    /**
     * Comma-separated, defaults to empty; when blank only the manager domain is set as a web-view
     * domain.
     */
    @Value("${scrm.applet.webViewDomain:}")
    private String webViewDomain;
    /**
     * App id of the plugin that bindShopPlugin checks for and applies for; the default is used
     * when the property is absent.
     */
    @Value("${shopPluginAppId:wx34345ae5855f892d}")
    private String shopPluginAppId;

    /**
     * Order matters: the code must be committed (and domains set) before the privacy check and
     * review submission, and the audit row is only inserted after WeChat accepts the submission,
     * so a submission failure leaves no row.
     */
    @Override
    public void auditAndRelease(AuditAndReleaseReq req) {
        log.info("auditAndRelease req:{}", req);
        // 可选的模板id
        String templateId = req.getTemplateId();
        // When a template id is given the caller supplies the user in the request and no login is
        // required; otherwise the logged-in user is mandatory and a missing one fails with
        // IllegalArgumentException.
        CurrentUserInfo userInfo;
        if (StringUtils.isNoneBlank(templateId)) {
            userInfo = req.getUserInfo();
        } else {
            userInfo = LoginUtils.getCurrentUser();
            Preconditions.checkArgument(userInfo != null, "用户未登录");
        }
        req.validate();

        // Only an applet still authorized for the user's bizId is accepted; the token fetched next
        // is used for every WeChat call below.
        AppletInfo appletInfo = appletService.selectAuthorizedByAppId(userInfo.getBizId(), req.getAppId());
        Preconditions.checkArgument(appletInfo != null, "小程序不存在或已取消授权");
        String accessToken = appletAccessTokenService.getAccessToken(appletInfo.getAppId());

        // Defaults to success; only the marketing branch can change it, because the other branch
        // records commit results on the draft row inside preSet instead.
        int commitCodeStatus = AppletCommitCodeStatus.COMMIT_SUCCESS.getStatus();
        String commitCodeFailReason = "";
        if (AppletUseBusinessType.MARKETING_MATERIAL.getType().equals(appletInfo.getBusinessType())) {
            // The explicit template wins; otherwise the marketing-specific current template is
            // used.
            templateId = StringUtils.isNoneBlank(templateId) ? req.getTemplateId() : draftTemplateService.getMarketingMaterialValidTemplateId();
            try {
                // Passing NONE makes commitCode always upload, since it only skips when given
                // COMMIT_SUCCESS.
                commitCode(userInfo, appletInfo.getAppId(), accessToken, AppletCommitCodeStatus.NONE.getStatus(), templateId);
            } catch (Exception e) {
                log.error("auditAndRelease 上传代码异常", e);
                // The message is cut to 240 characters before the suffix is appended, so it stays
                // bounded; the failure does not stop the flow, review is still submitted.
                String msg = StringUtils.abbreviate(e.getMessage(), 240);
                msg += ",请联系客服";
                commitCodeStatus = AppletCommitCodeStatus.COMMIT_FAIL.getStatus();
                commitCodeFailReason = msg;
            }
        } else {
            // 提审前异步同步小程序数据，并完成预设置
            templateId = StringUtils.isNoneBlank(templateId) ? req.getTemplateId() : draftTemplateService.getCurrentValidTemplateId();
            // Fire-and-forget on the common pool; nothing waits for the data sync, so it may still
            // be running when review is submitted.
            CompletableFuture.runAsync(() -> {
                pullDispatchService.runAppSync(appletInfo.getAppId());
            });
            // Any exception from preSet outside its own catches (for example from getPluginList)
            // propagates and aborts the whole call.
            preSet(userInfo, appletInfo, accessToken, templateId);
        }

        // 1、获取隐私接口指定填写内容 getCodePrivacyInfo  进行检测
        boolean codePrivacyApprove = false;
        // At most three attempts, each preceded by a one-second sleep. Example: first call returns
        // a non-empty withoutConfList (3→2), second throws (2→1), third returns both lists empty,
        // so codePrivacyApprove becomes true and the loop exits.
        int retryTimes = 3;
        do {
            try {
                // Gives WeChat time to process the code just committed before its privacy info is
                // read.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.error("Interrupted!", e);
                // Restores the interrupt flag; the loop still goes on to query.
                Thread.currentThread().interrupt();
            }

            GetCodePrivacyInfoResp codePrivacyInfo = null;
            try {
                codePrivacyInfo = appletCodeManageAPI.getCodePrivacyInfo(accessToken);
                log.info("applet auditAndRelease, getCodePrivacyInfo, codePrivacyInfo:{}, retryTimes:{}", codePrivacyInfo, retryTimes);
            } catch (Exception e) {
                retryTimes--;
                log.error("applet auditAndRelease, getCodePrivacyInfo error, retryTimes:{}", retryTimes, e);
                // In a do-while, continue jumps to the condition, so a failed call still consumes
                // one attempt.
                continue;
            }
            // Passing means both the without-auth and without-conf lists are empty; the flag only
            // ends the loop early, submission below runs whether or not it became true.
            if (codePrivacyInfo != null && CollectionUtils.isEmpty(codePrivacyInfo.getWithoutAuthList()) && CollectionUtils.isEmpty(codePrivacyInfo.getWithoutConfList())) {
                codePrivacyApprove = true;
                retryTimes = 0;
            } else {
                retryTimes--;
            }
        } while (!codePrivacyApprove && retryTimes > 0);

        // 2、提交小程序审核 submit_audit
        SubmitAuditReq submitAuditReq = new SubmitAuditReq();
        if (StringUtils.isNotBlank(req.getFeedbackInfo())) {
            submitAuditReq.setFeedbackInfo(req.getFeedbackInfo());
        }

        // Must run before submitAudit because it fills feedbackStuff on the request.
        exchangeImg2MediaId(req, accessToken, submitAuditReq);

        log.info("请求微信 提交小程序审核 req:{}", submitAuditReq);
        SubmitAuditResp submitAuditResp;
        try {
            submitAuditResp = appletCodeManageAPI.submitAudit(accessToken, submitAuditReq);
        } catch (Exception e) {
            log.error("提交审核异常", e);
            // Wraps any WeChat failure into a business error carrying the original message;
            // insertAudit is then skipped.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        }
        log.info("请求微信 提交小程序审核  resp:{}", submitAuditResp);

        // 记录提审
        insertAudit(req, userInfo, appletInfo, templateId, commitCodeStatus, commitCodeFailReason);
    }

    /**
     * Uploads each feedback image URL to get a media id and joins them, each followed by '|'.
     * Example: two URLs giving ids A and B produce "A|B|". A URL whose upload throws
     * WeixinException is logged and left out; with an empty or null list feedbackStuff is not set
     * at all.
     */
    private void exchangeImg2MediaId(AuditAndReleaseReq req, String accessToken, SubmitAuditReq submitAuditReq) {
        if (CollectionUtils.isNotEmpty(req.getFeedbackStuff())) {
            StringBuilder stringBuilder = new StringBuilder();
            for (String url :req.getFeedbackStuff()) {
                UploadImgResp uploadImg = null;
                try {
                    uploadImg = wxShopUtilAPI.uploadImg(accessToken, 1, 1, url, null);
                } catch (WeixinException e) {
                    log.error("提交审核 上传图片获取临时mediaId异常", e);
                    continue;
                }
                PicFile picFile = uploadImg.getPicFile();
                stringBuilder.append(picFile.getMediaId()).append('|');
            }
            submitAuditReq.setFeedbackStuff(stringBuilder.toString());
        }
    }

    /**
     * Records the submission as in progress; handleAuditCallback later updates the latest row per
     * appId, so this insert is what later callbacks update. feedbackStuff is stored as the JSON of
     * the original URL list, not the media ids.
     */
    private void insertAudit(AuditAndReleaseReq req, CurrentUserInfo userInfo, AppletInfo appletInfo, String templateId, Integer commitCodeStatus, String commitCodeFailReason) {
        Date now = new Date();
        AppletAuditRelease appletAuditRelease = new AppletAuditRelease();
        appletAuditRelease.setAppId(appletInfo.getAppId());
        appletAuditRelease.setBizId(appletInfo.getBizId());
        appletAuditRelease.setCorpId(appletInfo.getCorpId());
        appletAuditRelease.setFeedbackInfo(req.getFeedbackInfo());
        appletAuditRelease.setFeedbackStuff(JSON.toJSONString(req.getFeedbackStuff()));
        appletAuditRelease.setAuditStatus(AuditStatus.AUDIT_IN_PROGRESS.getStatus());
        appletAuditRelease.setCreateTime(now);
        appletAuditRelease.setCreateBy(userInfo.getId());
        appletAuditRelease.setTemplateId(templateId);
        appletAuditRelease.setIsDeleted(0);
        appletAuditRelease.setCommitCodeStatus(commitCodeStatus);
        appletAuditRelease.setCommitCodeReason(commitCodeFailReason);
        appletAuditReleaseMapper.insertSelective(appletAuditRelease);
    }

    /**
     * Ensures a draft row exists, then runs the domain, search-status, plugin and commit steps.
     * Because resetStatus first zeroes every status, setDomain and setSearchStatus always run, and
     * commitCode always uploads since it receives status 0.
     */
    private void preSet(CurrentUserInfo userInfo, AppletInfo appletInfo, String accessToken, String templateId) {
        FastRegisterDraft oldFastRegisterDraft = registerDraftMapper.queryByAppId(appletInfo.getAppId());
        if (Objects.isNull(oldFastRegisterDraft)) {
            // The new draft is inserted before the reset below updates it by primary key.
            oldFastRegisterDraft = buildRegisterDraft(userInfo, appletInfo.getAppId());
        }
        resetStatus(oldFastRegisterDraft);
        setDomain(accessToken, oldFastRegisterDraft, null);
        setSearchStatus(accessToken, oldFastRegisterDraft, null);
        bindShopPlugin(accessToken, null);
        try {
            commitCode(userInfo, appletInfo.getAppId(), accessToken, oldFastRegisterDraft.getCommitCodeStatus(), templateId);
            // 1 and 2 here are the same success and failure values that setDomain and
            // setSearchStatus write for their own steps.
            oldFastRegisterDraft.setCommitCodeStatus(1);
            oldFastRegisterDraft.setCommitCodeReason("");
        } catch (Exception e) {
            log.error("commit code with error", e);
            String msg = StringUtils.abbreviate(e.getMessage(), 240);
            msg += ",请联系客服";
            oldFastRegisterDraft.setCommitCodeStatus(2);
            oldFastRegisterDraft.setCommitCodeReason(msg);
        }
        // Persists the commit outcome; the domain and search steps have already saved their own
        // results.
        registerDraftMapper.updateByPrimaryKeySelective(oldFastRegisterDraft);
    }

    /**
     * Zeroes all three step statuses and clears reasons, then persists them immediately, so a
     * later failure leaves the draft showing the steps as not done rather than a previous run's
     * results.
     */
    private void resetStatus(FastRegisterDraft oldFastRegisterDraft) {
        oldFastRegisterDraft.setDomainStatus(0);
        oldFastRegisterDraft.setDomainReason("");
        oldFastRegisterDraft.setSearchStatus(0);
        oldFastRegisterDraft.setSearchReason("");
        oldFastRegisterDraft.setCommitCodeStatus(0);
        oldFastRegisterDraft.setCommitCodeReason("");
        registerDraftMapper.updateByPrimaryKeySelective(oldFastRegisterDraft);
    }

    /**
     * Creates a draft from the stored applet's principal data and the current user's corp and biz
     * ids, with register status 2 and creator -1, and inserts it at once.
     */
    private FastRegisterDraft buildRegisterDraft(CurrentUserInfo currentUserInfo, String appId) {
        AppletInfo appletInfo = appletInfoMapper.queryByAppId(appId);
        FastRegisterDraft draft = new FastRegisterDraft();
        draft.setPrincipalName(appletInfo.getPrincipalName());
        draft.setPrincipalCode(appletInfo.getPrincipalCode());
        draft.setCorpId(currentUserInfo.getCorpId());
        draft.setBizId(currentUserInfo.getBizId());
        draft.setAppId(appId);
        draft.setRegisterStatus(2);
        draft.setCreateBy(-1L);
        draft.setCreateTime(new Date());
        registerDraftMapper.insertSelective(draft);
        return draft;
    }

    /**
     * Collects installed and applied plugins, treats those with status 1 or 2 as present, and
     * applies for the configured plugin only when it is not among them. A failed apply is logged
     * and, when resp is given, reported as status 2 with the truncated message; preSet passes
     * null, so there the outcome is only logged.
     */
    private void bindShopPlugin(String accessToken, EditResp resp) {
        AppletPluginListResp pluginListResp = appletPluginAPI.getPluginList(accessToken);
        Set<PluginInfo> pluginInfos = Sets.newHashSet();
        if (CollectionUtils.isNotEmpty(pluginListResp.getPluginList())) {
            pluginInfos.addAll(pluginListResp.getPluginList());
        }
        if (CollectionUtils.isNotEmpty(pluginListResp.getApplyList())) {
            pluginInfos.addAll(pluginListResp.getApplyList());
        }
        // Duplicates across the two lists collapse because both the plugin set and the resulting
        // app id set are sets.
        Set<String> bindAppIds = pluginInfos.stream().filter(a -> Objects.equals(a.getStatus(), 1) || Objects.equals(a.getStatus(), 2))
                .map(a -> a.getAppId()).collect(Collectors.toSet());
        if (bindAppIds.contains(shopPluginAppId)) {
            if (Objects.nonNull(resp)) {
                resp.setBindShopPluginStatus(1);
            }
        } else {
            ApplyPluginReq applyPluginReq = new ApplyPluginReq();
            applyPluginReq.setPluginAppId(shopPluginAppId);
            applyPluginReq.setReason("");
            try {
                appletPluginAPI.applyPlugin(accessToken, applyPluginReq);
                if (Objects.nonNull(resp)) {
                    resp.setBindShopPluginStatus(1);
                }
            } catch (Exception e) {
                log.error("applyPlugin with error", e);
                String msg = StringUtils.abbreviate(e.getMessage(), 240);
                msg += ",请联系客服";
                if (Objects.nonNull(resp)) {
                    resp.setBindShopPluginStatus(2);
                    resp.setBindShopPluginReason(msg);
                }
            }
        }
    }

    /**
     * Uploads the template code with an ext JSON whose extAppid is the applet's own appId, then
     * records an AppletVersion row. Returns without doing anything when the given status equals
     * COMMIT_SUCCESS. The version row is written only if the upload call returns normally; a
     * thrown exception reaches the caller, which records the failure.
     */
    private void commitCode(CurrentUserInfo currentUserInfo, String appId, String accessToken, Integer commitCodeStatus, String templateId) {
        if (Objects.equals(commitCodeStatus, AppletCommitCodeStatus.COMMIT_SUCCESS.getStatus())) {
            return;
        }
        String extJson = "{\"extAppid\":\"\",\"ext\":{},\"window\":{},\"networkTimeout\":{},\"tabBar\":{},\"plugin\":{}}";
        // The skeleton is parsed so only extAppid has to be replaced; the other sections stay as
        // empty objects.
        JSONObject jsonObject = JSONObject.parseObject(extJson);
        jsonObject.put("extAppid", appId);
        CommitCodeReq commitCodeReq = new CommitCodeReq();
        commitCodeReq.setTemplateId(templateId);
        commitCodeReq.setExtJson(jsonObject.toJSONString());
        // The template id doubles as the version string and description, and buildAppletVersion
        // stores it the same way.
        commitCodeReq.setUserDesc(templateId);
        commitCodeReq.setUserVersion(templateId);
        appletCodeManageAPI.commitCode(accessToken, commitCodeReq);

        AppletVersion appletVersion = buildAppletVersion(currentUserInfo, appId, templateId, jsonObject);
        appletVersionMapper.insertSelective(appletVersion);
    }

    /**
     * Stores the same serialized ext JSON that was sent, so the version row matches the uploaded
     * configuration.
     */
    private AppletVersion buildAppletVersion(CurrentUserInfo currentUserInfo, String appId, String templateId, JSONObject jsonObject) {
        AppletVersion appletVersion = new AppletVersion();
        appletVersion.setDesc(templateId);
        appletVersion.setAppId(appId);
        appletVersion.setBizId(currentUserInfo.getBizId());
        appletVersion.setCorpId(currentUserInfo.getCorpId());
        appletVersion.setVersion(templateId);
        appletVersion.setCreateBy(currentUserInfo.getId());
        appletVersion.setCreateTime(new Date());
        appletVersion.setExtJson(jsonObject.toJSONString());
        appletVersion.setTemplateId(templateId);
        return appletVersion;
    }

    /**
     * Skipped when the draft already shows status 1; otherwise sends status 0 to WeChat and
     * records 1 on success or 2 with the truncated error on failure, on the draft and, if given,
     * on resp. The draft is saved whichever way it ends.
     */
    private void setSearchStatus(String accessToken, FastRegisterDraft oldFastRegisterDraft, EditResp resp) {
        if (!Objects.equals(oldFastRegisterDraft.getSearchStatus(), 1)) {
            try {
                ChangeWxaSearchStatusReq changeWxaSearchStatusReq = new ChangeWxaSearchStatusReq();
                changeWxaSearchStatusReq.setStatus(0);
                appletAccountAPI.changeWxaSearchStatus(accessToken, changeWxaSearchStatusReq);
                oldFastRegisterDraft.setSearchStatus(1);
                oldFastRegisterDraft.setSearchReason("");
                if (Objects.nonNull(resp)) {
                    resp.setSearchStatus(1);
                }
            } catch (Exception e) {
                log.error("changeSearchStatus with error", e);
                String msg = StringUtils.abbreviate(e.getMessage(), 240);
                msg += ",请联系客服";
                oldFastRegisterDraft.setSearchStatus(2);
                oldFastRegisterDraft.setSearchReason(msg);
                if (Objects.nonNull(resp)) {
                    resp.setSearchStatus(2);
                    resp.setSearchReason(msg);
                }
            }
            registerDraftMapper.updateByPrimaryKeySelective(oldFastRegisterDraft);
        }
    }

    /**
     * Same pattern as setSearchStatus: runs reqSetDomain unless the draft shows 1, records 1 or 2
     * with a reason, mirrors it to resp when present, and saves the draft in both cases.
     */
    private void setDomain(String accessToken, FastRegisterDraft oldFastRegisterDraft, EditResp resp) {
        if (!Objects.equals(oldFastRegisterDraft.getDomainStatus(), 1)) {
            try {
                reqSetDomain(accessToken);
                oldFastRegisterDraft.setDomainStatus(1);
                oldFastRegisterDraft.setDomainReason("");
                if (Objects.nonNull(resp)) {
                    resp.setDomainStatus(1);
                }
            } catch (Exception e) {
                log.error("modify domain with error", e);
                String msg = StringUtils.abbreviate(e.getMessage(), 240);
                msg += ",请联系客服";
                oldFastRegisterDraft.setDomainStatus(2);
                oldFastRegisterDraft.setDomainReason(msg);
                if (Objects.nonNull(resp)) {
                    resp.setDomainStatus(2);
                    resp.setDomainReason(msg);
                }
            }
            registerDraftMapper.updateByPrimaryKeySelective(oldFastRegisterDraft);
        }
    }

    /**
     * Reads the current server domains, merges in the configured ones, drops every domain WeChat
     * lists as invalid, writes the result back with action "set", then sets the web-view domains.
     * Exceptions are not caught here; setDomain turns them into a status 2.
     */
    @Override
    public void reqSetDomain(String accessToken) {
        ModifyDomainReq domainReq = new ModifyDomainReq();
        domainReq.setAction("get");
        ModifyDomainResp domainResp = appletAccountAPI.modifyDomain(accessToken, domainReq);
        // 只允许合法域名
        List<String> requestDomains = Lists.newArrayList(domainResp.getRequestDomain());
        requestDomains.add(domain);
        // Removing after adding means a configured domain that WeChat reports invalid is dropped
        // too.
        requestDomains.removeAll(domainResp.getInvalidRequestDomain());
        domainResp.setRequestDomain(requestDomains);

        // These lists have no configured additions and are filtered in place on the response
        // object.
        domainResp.getWsRequestDomain().removeAll(domainResp.getInvalidWsRequestDomain());
        domainResp.getUploadDomain().removeAll(domainResp.getInvalidUploadDomain());

        List<String> downloadDomains = Lists.newArrayList(domainResp.getDownloadDomain());
        // Each comma-separated entry is added as is, without trimming, so spaces around commas
        // become part of the domain.
        String[] split = appletDownloadDomain.split(",");
        downloadDomains.addAll(Arrays.asList(split));
        downloadDomains.removeAll(domainResp.getInvalidDownloadDomain());
        domainResp.setDownloadDomain(downloadDomains);

        domainResp.getUdpDomain().removeAll(domainResp.getInvalidUdpDomain());
        domainResp.getTcpDomain().removeAll(domainResp.getInvalidTcpDomain());

        // 请求修改服务器域名
        domainReq.setAction("set");
        // Copies the filtered lists onto the request by matching property names; the action set
        // just above is what distinguishes this call from the earlier "get".
        BeanUtils.copyProperties(domainResp, domainReq);
        appletAccountAPI.modifyDomain(accessToken, domainReq);

        // 设置业务域名webViewDomain
        SetWebViewDomainReq req = new SetWebViewDomainReq();
        req.setAction( "set");
        // The manager domain always comes first; configured web-view domains follow in their
        // configured order.
        List<String> webViewDomains = Lists.newArrayList(domain);
        if (StringUtils.isNotBlank(webViewDomain)) {
            String[] splitWebViewDomain = webViewDomain.split(",");
            webViewDomains.addAll(Arrays.asList(splitWebViewDomain));
        }
        req.setWebViewDomain(webViewDomains);
        appletAccountAPI.setWebViewDomain(req, accessToken);
    }

    /**
     * Reports the latest audit row of the user's authorized applet. With no row it returns NONE
     * and NOT_RELEASED, and with a row any missing fail or delay time is returned as an empty
     * string rather than null.
     */
    @Override
    public AuditAndReleaseStatusResp auditAndReleaseStatus() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(userInfo != null, "用户未登录");

        AppletInfo appletInfo = appletService.selectAuthorizedByBizId(userInfo.getBizId());
        Preconditions.checkArgument(appletInfo != null, "小程序不存在或已取消授权");

        AuditAndReleaseStatusResp resp = new AuditAndReleaseStatusResp();
        AppletAuditRelease appletAuditRelease = appletAuditReleaseMapper.selectLastByAppId(appletInfo.getAppId());
        resp.setAuditStatus(AuditStatus.NONE.getStatus());
        resp.setReleaseStatus(ReleaseStatus.NOT_RELEASED.getStatus());
        if (appletAuditRelease != null) {
            resp.setAuditStatus(appletAuditRelease.getAuditStatus());
            resp.setAuditReason(appletAuditRelease.getAuditReason());
            resp.setAuditFailTime(appletAuditRelease.getAuditFailTime() != null ? DateUtil.dateToDateString(appletAuditRelease.getAuditFailTime()):"");
            resp.setAuditDelayTime(appletAuditRelease.getAuditDelayTime() != null ? DateUtil.dateToDateString(appletAuditRelease.getAuditDelayTime()):"");
            resp.setReleaseStatus(appletAuditRelease.getReleaseStatus());
        }
        return resp;
    }

    @Override
    public void handleAuditCallback(String userName, String event, Long failTime, String reason, Long delayTime) {
        log.info("handleAuditCallback userName:{},event:{},failTime:{},reason:{},delayTime:{}", userName, event, failTime, reason, delayTime);
        String key = userName + "$$" + event;
        try {
            lock.lock(key);
            String appId = appletInfoMapper.queryAppIdByUserName(userName);
            if (StringUtils.isBlank(appId)) {
                log.warn("userName={} not found appId", userName);
                return;
            }

            // Only the most recent audit row is updated; earlier submissions are never touched
            // here.
            final AppletAuditRelease appletAuditRelease = appletAuditReleaseMapper.selectLastByAppId(appId);
            if (appletAuditRelease == null) {
                log.warn("appId={} not found appletAuditRelease", appId);
                return;
            }

            // On success the status is set in memory first; if no authorized, non-deleted applet
            // is found the method returns before saving, so the audit row keeps its previous
            // status.
            if (WxAppletAuditStatus.WEAPP_AUDIT_SUCCESS.getDesc().equals(event)) {
                appletAuditRelease.setAuditStatus(AuditStatus.AUDIT_PASSED.getStatus());
                AppletInfo selectAppletInfo = new AppletInfo();
                selectAppletInfo.setAppId(appId);
                selectAppletInfo.setIsDeleted(0);
                selectAppletInfo.setAuthStatus(AppletAuthStatus.AUTHORIZED.getStatus());
                final AppletInfo appletInfo = appletInfoMapper.selectOne(selectAppletInfo);
                if (appletInfo == null) {
                    log.error("审核成功发布小程序，通过appId查询授权的小程序为空");
                    return;
                }
                String accessToken = appletAccessTokenService.getAccessToken(appletInfo.getAppId());
                // Set before the release call so that only an exception flips it to FAILED; the
                // release time is recorded either way.
                appletAuditRelease.setReleaseStatus(ReleaseStatus.SUCCESSFUL.getStatus());
                appletAuditRelease.setReleaseTime(new Date());
                try {
                    appletCodeManageAPI.release(accessToken);
                } catch (Exception e) {
                    log.error("发布小程序异常", e);
                    appletAuditRelease.setReleaseStatus(ReleaseStatus.FAILED.getStatus());
                }
                // The shop is marked available after a passed review even when the release call
                // failed.
                appletInfo.setShopAvailable(ShopAvailableStatus.AVAILABLE.getStatus());
                appletInfoMapper.updateByPrimaryKeySelective(appletInfo);
            } else if (WxAppletAuditStatus.WEAPP_AUDIT_FAIL.getDesc().equals(event)) {
                appletAuditRelease.setAuditStatus(AuditStatus.AUDIT_NOT_PASSED.getStatus());
                // WeChat sends seconds and Date expects milliseconds, so for example failTime 1000
                // becomes 1,000,000 ms.
                appletAuditRelease.setAuditFailTime(new Date(failTime * 1000));
                appletAuditRelease.setAuditReason(reason);
            } else if (WxAppletAuditStatus.WEAPP_AUDIT_DELAY.getDesc().equals(event)) {
                // A delay keeps the existing audit status and only records the reason and the
                // delay time, converted from seconds the same way.
                appletAuditRelease.setAuditReason(reason);
                appletAuditRelease.setAuditDelayTime(new Date(delayTime * 1000));
            } else {
                log.warn("handleAuditCallback 未知的event {}", event);
                // Unknown events leave the audit row unchanged.
                return;
            }
            appletAuditReleaseMapper.updateByPrimaryKeySelective(appletAuditRelease);
        } catch (Exception e) {
            log.error("handleAuditCallback with error", e);
        } finally {
            lock.unlock(key);
        }
    }
}
