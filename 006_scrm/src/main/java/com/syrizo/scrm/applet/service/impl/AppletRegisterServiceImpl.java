/*
 * Drives creation and later profile editing of a WeChat mini program for the current merchant,
 * tracking each step in a FastRegisterDraft row. fastRegister validates the request, creates or
 * reuses the merchant's draft and calls the platform's fast-create API, recording the outcome on
 * that draft. edit loads the draft for the current app id, creating one if absent, then runs the
 * head image, description, category and name steps in that order. Each step calls the account or
 * category API, writes a status and reason to both the draft and the response, and persists the
 * draft. Image URLs are downloaded after host checks, uploaded as media and replaced by media ids.
 * Two event handlers apply later name and category audit results back onto the draft, and
 * fastRegisterInfo reads the draft back out.
 */
package com.syrizo.scrm.applet.service.impl;

import cn.mirevo.scrm.weixin.sdk.api.WxMediaAPI;
import cn.mirevo.scrm.weixin.sdk.api.applet.AppletAccountAPI;
import cn.mirevo.scrm.weixin.sdk.api.applet.AppletCategoryAPI;
import cn.mirevo.scrm.weixin.sdk.api.applet.AppletRegisterAPI;
import cn.mirevo.scrm.weixin.sdk.entity.media.MediaResult;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.AppletCategoryAuditEvent;
import cn.mirevo.scrm.weixin.sdk.entity.message.event.AppletNameAuditEvent;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.category.AddCategoriesDto;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.category.CerticateItem;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.FastCreateReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.CheckWxVerifyNicknameReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.ModifyHeadImageReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.ModifySignatureReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.account.SetNicknameReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.req.category.AddCategoryReq;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.account.CheckWxVerifyNicknameResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.account.SetNicknameResp;
import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.category.GetCategoryResp;
import cn.mirevo.scrm.weixin.sdk.enums.WxMediaType;
import cn.mirevo.scrm.weixin.sdk.exception.WeixinException;
import cn.mirevo.scrm.weixin.token.ComponentTokenService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.syrizo.scrm.applet.dto.dto.CategoryDto;
import com.syrizo.scrm.applet.dto.req.AppletModReq;
import com.syrizo.scrm.applet.dto.req.CheckNameReq;
import com.syrizo.scrm.applet.dto.req.FastRegisterReq;
import com.syrizo.scrm.applet.dto.resp.CheckNameResp;
import com.syrizo.scrm.applet.dto.resp.EditResp;
import com.syrizo.scrm.applet.dto.resp.FastRegisterInfoResp;
import com.syrizo.scrm.applet.dto.resp.FastRegisterResp;
import com.syrizo.scrm.applet.service.AppletCommonService;
import com.syrizo.scrm.applet.service.AppletRegisterService;
import com.syrizo.scrm.applet.service.AppletService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.applet.entity.FastRegisterDraft;
import com.syrizo.scrm.dal.applet.mapper.FastRegisterDraftMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no per-request state beyond injected collaborators and the fixed holdingStatus set; all
 * per-merchant progress lives in FastRegisterDraft rows, looked up by biz id during registration
 * and by app id during editing.
 */
@Service
public class AppletRegisterServiceImpl implements AppletRegisterService {
    private static final Logger log = LoggerFactory.getLogger(AppletRegisterServiceImpl.class);
    @Autowired
    private AppletInfoMapper appletInfoMapper;
    @Autowired
    private FastRegisterDraftMapper registerDraftMapper;
    @Autowired
    private ComponentTokenService componentTokenService;
    @Autowired
    private AppletRegisterAPI appletRegisterAPI;
    @Autowired
    private AppletAccountAPI appletAccountAPI;
    @Autowired
    private AppletCommonService appletCommonService;
    @Autowired
    private AppletCategoryAPI appletCategoryAPI;
    @Autowired
    private WxMediaAPI wxMediaAPI;

    @Autowired
    private AppletService appletService;

    /**
     * Sent as componentPhone on every fast-create request; read from configuration, falling back
     * to the literal default when the property is unset.
     */
    @Value("${componentPhone:10000000000}")
    private String componentPhone;

    /**
     * Runs in one transaction that rolls back on any escaping exception. Because fastCreate
     * failures are caught below, a failed platform call still commits the draft with status 3 and
     * the shortened reason, while a failed precondition throws before anything is written.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public FastRegisterResp fastRegister(FastRegisterReq req) {
        log.info("fastRegister with req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        // Status 1 is the value written after a successful fast-create, so finding any such draft
        // means this merchant already registered and the request is refused.
        List<FastRegisterDraft> registerDrafts = registerDraftMapper.queryByBizIdAndRegisterStatus(currentUserInfo.getBizId(), 1);
        Preconditions.checkArgument(CollectionUtils.isEmpty(registerDrafts), "当前商户已经注册了小程序");

        // Drafts with status 0 are the candidates for reuse instead of inserting a new row.
        List<FastRegisterDraft> notRegisterDrafts = registerDraftMapper.queryByBizIdAndRegisterStatus(currentUserInfo.getBizId(), 0);
        // The condition reduces to size at most one: no draft passes and a new one is inserted,
        // one draft passes and is overwritten, two or more throw IllegalArgumentException.
        Preconditions.checkArgument(CollectionUtils.isEmpty(notRegisterDrafts)
                || CollectionUtils.isNotEmpty(notRegisterDrafts) && notRegisterDrafts.size() == 1, "商户下存在多个未注册成功的记录");
        // The draft is saved before the platform call so a row exists whatever the call does; its
        // final status is set below.
        FastRegisterDraft draft = addOrModDraft(req, currentUserInfo, notRegisterDrafts);
        // Component-level token, unlike the per-app access token that edit obtains from
        // AppletCommonService.
        String componentAccessToken = componentTokenService.getComponentAccessToken();
        FastCreateReq fastCreateReq = new FastCreateReq();
        // Spring copies only properties whose names and types match on both beans; the phone has
        // no counterpart in the request and is set separately.
        BeanUtils.copyProperties(req, fastCreateReq);
        fastCreateReq.setComponentPhone(componentPhone);
        FastRegisterResp resp = new FastRegisterResp();
        // Only an exception counts as failure; any normal return from fastCreate sets status 1.
        try {
            appletRegisterAPI.fastCreate(componentAccessToken, fastCreateReq);
            draft.setRegisterStatus(1);
            resp.setRegisterStatus(1);
        } catch (Exception e) {
            log.error("fastCreate with error", e);
            // abbreviate keeps at most 240 characters: a 300-character message becomes its first
            // 237 characters plus "...", and a null message stays null.
            String msg = StringUtils.abbreviate(e.getMessage(), 240);
            draft.setRegisterStatus(3);
            draft.setRegisterReason(msg);
            resp.setRegisterReason(msg);
            resp.setRegisterStatus(3);
        }
        // Writes whichever outcome was set above onto the same draft row.
        registerDraftMapper.updateByPrimaryKeySelective(draft);
        return resp;
    }

    /**
     * Either inserts a fresh draft built from the request and current user, with registerStatus 2
     * and an empty reason, or overwrites the principal and legal-person fields of the single
     * existing draft. The caller guarantees the list holds at most one entry; a reused draft keeps
     * its registerStatus until fastRegister overwrites it.
     */
    private FastRegisterDraft addOrModDraft(FastRegisterReq req, CurrentUserInfo currentUserInfo, List<FastRegisterDraft> notRegisterDrafts) {
        if (CollectionUtils.isEmpty(notRegisterDrafts)) {
            FastRegisterDraft draft = new FastRegisterDraft();
            draft.setBizId(currentUserInfo.getBizId());
            draft.setCorpId(currentUserInfo.getCorpId());
            draft.setCreateBy(currentUserInfo.getId());
            draft.setCreateTime(new Date());
            draft.setLegalPersonaName(req.getLegalPersonaName());
            draft.setLegalPersonaWechat(req.getLegalPersonaWechat());
            draft.setPrincipalCode(req.getCode());
            draft.setPrincipalName(req.getName());
            draft.setCodeType(req.getCodeType());
            draft.setRegisterStatus(2);
            draft.setRegisterReason("");
            draft.setIsDeleted(0);
            // The caller later updates this same object by primary key, so it is returned rather
            // than a copy.
            registerDraftMapper.insert(draft);
            return draft;
        } else {
            FastRegisterDraft draft = notRegisterDrafts.get(0);
            draft.setLegalPersonaName(req.getLegalPersonaName());
            draft.setLegalPersonaWechat(req.getLegalPersonaWechat());
            draft.setPrincipalCode(req.getCode());
            draft.setPrincipalName(req.getName());
            draft.setCodeType(req.getCodeType());
            draft.setUpdateTime(new Date());
            draft.setUpdateBy(currentUserInfo.getId());
            draft.setIsDeleted(0);
            registerDraftMapper.updateByPrimaryKeySelective(draft);
            return draft;
        }
    }

    /**
     * Downloads the image at imgUrl into a uniquely named temp file, uploads it as image media
     * with the given token and returns the media id. Any failure, whether a bad URL, a rejected
     * host, a non-2xx reply, an I/O error or an upload error, is logged and becomes a null return
     * instead of an exception, and callers pass that null on into their platform requests.
     */
    private String getMediaId(String accessToken, String imgUrl) {
        File tempFile = null;
        try {
            URL url = new URL(imgUrl);
            checkRemoteUrl(url);
            String tempFilePath = FileUtils.getTempDirectoryPath() + UUID.randomUUID() + "." + FilenameUtils.getExtension(imgUrl);
            tempFile = new File(tempFilePath);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx reply fails the status check below instead of
            // silently reaching a host that checkRemoteUrl never looked at.
            connection.setInstanceFollowRedirects(false);
            // Integer division groups codes by hundreds: 200 and 204 give 2 and pass, 302 gives 3
            // and throws, 404 gives 4 and throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IllegalArgumentException("unexpected response code: " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                FileUtils.copyInputStreamToFile(in, tempFile);
            }
            MediaResult mediaResult = wxMediaAPI.upload(accessToken, WxMediaType.Image, tempFile);
            return mediaResult.getMediaId();
        } catch (Exception e) {
            log.error("read file from url={} with error", imgUrl, e);
            return null;
        } finally {
            if (tempFile != null && tempFile.exists()) {
                FileUtils.deleteQuietly(tempFile);
            }
        }
    }

    /**
     * Accepts only http and https URLs with a non-blank host, then resolves the host and rejects
     * it if any resulting address is loopback, wildcard, link-local or site-local; one private
     * address among several public ones is enough to reject. An unresolvable host throws
     * UnknownHostException, which getMediaId turns into a null media id.
     */
    private static void checkRemoteUrl(URL url) throws UnknownHostException {
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new IllegalArgumentException("unsupported url protocol: " + protocol);
        }
        String host = url.getHost();
        if (StringUtils.isBlank(host)) {
            throw new IllegalArgumentException("url host is empty");
        }
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
                    || address.isSiteLocalAddress()) {
                throw new IllegalArgumentException("unsupported url host: " + host);
            }
        }
    }

    /**
     * Resolves the current app id and token, loads or creates the app's draft, pre-fills the
     * response from the stored draft so skipped steps still report their saved status, then
     * applies the four steps in order. Each step decides on its own whether to run and persists
     * the draft itself.
     */
    @Override
    public EditResp edit(AppletModReq req) {
        log.info("edit with req={}", req);
        req.validate();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        String appId = appletCommonService.getCurrentAppId();
        String accessToken = appletCommonService.getCurrentAccessToken();
        FastRegisterDraft oldFastRegisterDraft = registerDraftMapper.queryByAppId(appId);
        if (Objects.isNull(oldFastRegisterDraft)) {
            oldFastRegisterDraft = buildRegisterDraft(currentUserInfo, appId);
        }
        EditResp resp = new EditResp();
        // fastRegisterInfo looks up by the merchant's biz id rather than by app id, and returns
        // null when the merchant has no draft, in which case the response starts empty.
        FastRegisterInfoResp registerInfoResp = fastRegisterInfo();
        if (Objects.nonNull(registerInfoResp)) {
            BeanUtils.copyProperties(registerInfoResp,resp);
        }
        // The same draft object is passed to every step, so fields set by one step are also
        // carried in later steps' updates.
        setHeadImg(req, accessToken, oldFastRegisterDraft, resp);
        setDesc(req, accessToken, oldFastRegisterDraft, resp);
        setCategory(req, accessToken, oldFastRegisterDraft, resp);
        setName(req, accessToken, oldFastRegisterDraft, resp);
        return resp;
    }

    /**
     * Runs only when categories were requested and catStatus is not 1 or 2. It fetches the app's
     * current categories, drops requested pairs already held, uploads certificate images for what
     * remains and submits them in one addCategory call.
     */
    private void setCategory(AppletModReq req, String accessToken, FastRegisterDraft oldFastRegisterDraft, EditResp resp) {
        if (CollectionUtils.isNotEmpty(req.getCategories())
                && !holdingStatus.contains(oldFastRegisterDraft.getCatStatus())) {
            //调用查询已有类目接口,过滤授权成功或授权中的
            GetCategoryResp categoryResp = appletCategoryAPI.getCategory(accessToken);
            // With no quota left nothing is submitted and only the response is marked 3 with a
            // message; the draft keeps its previous category status.
            if (categoryResp.getQuota() > 0) {
                // Pairs are compared by a "first$$second" key, so first 1 and second 2 become
                // "1$$2". Existing entries with auditStatus 2 are left out of this set, so those
                // pairs can be requested again.
                Set<String> successAndOngoing = categoryResp.getCategories().stream()
                        .filter(a -> !Objects.equals(a.getAuditStatus(), 2))
                        .map(a -> String.format("%d$$%d", a.getFirst(), a.getSecond()))
                        .collect(Collectors.toSet());
                Set<String> newCats = req.getCategories().stream()
                        .map(a -> String.format("%d$$%d", a.getFirst(), a.getSecond()))
                        .collect(Collectors.toSet());
                // Example: existing "1$$2" with status 1 and "3$$4" with status 2, and a request
                // for 1/2, 3/4 and 5/6, leave newCats as "3$$4" and "5$$6". If every requested
                // pair is already held, nothing is sent and the draft is not updated.
                newCats.removeAll(successAndOngoing);
                if (!holdingStatus.contains(oldFastRegisterDraft.getCatStatus()) && CollectionUtils.isNotEmpty(newCats)) {
                    // Filters the original request objects rather than the keys, so each remaining
                    // category keeps its certificates and other fields.
                    List<CategoryDto> left = req.getCategories().stream()
                            .filter(a -> newCats.contains(String.format("%d$$%d", a.getFirst(), a.getSecond())))
                            .collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(left)) {
                        //特殊资质
                        boolean haveCerticate = false;
                        for (CategoryDto categoryDto : left) {
                            if (CollectionUtils.isNotEmpty(categoryDto.getCerticates())) {
                                for (CerticateItem certicate : categoryDto.getCerticates()) {
                                    //获取mediaId
                                    certicate.setValue(getMediaId(accessToken, certicate.getValue()));
                                    haveCerticate = true;
                                }
                            }
                        }
                        AddCategoryReq addCategoryReq = new AddCategoryReq();
                        List<AddCategoriesDto> categoriesDtos = left.stream().map(a -> buildCategoriedDto(a))
                                .collect(Collectors.toList());
                        addCategoryReq.setCategories(categoriesDtos);
                        try {
                            appletCategoryAPI.addCategory(accessToken, addCategoryReq);
                            // Status 1 when any submitted category carried a certificate, 2 when
                            // none did; catReason is cleared only on the certificate path.
                            if (haveCerticate) {
                                oldFastRegisterDraft.setCatStatus(1);
                                oldFastRegisterDraft.setCatReason("");
                                resp.setCatStatus(1);
                            } else {
                                oldFastRegisterDraft.setCatStatus(2);
                                resp.setCatStatus(2);
                            }
                        } catch (Exception e) {
                            log.error("add category with error", e);
                            String msg = StringUtils.abbreviate(e.getMessage(), 240);
                            oldFastRegisterDraft.setCatStatus(3);
                            oldFastRegisterDraft.setCatReason(msg);
                            resp.setCatStatus(3);
                            resp.setCatReason(msg);
                        }
                        // Stores the full requested list, including pairs filtered out as already
                        // held, not just the ones submitted.
                        oldFastRegisterDraft.setCats(JSON.toJSONString(req.getCategories()));
                        registerDraftMapper.updateByPrimaryKeySelective(oldFastRegisterDraft);
                    }
                }
            } else {
                resp.setCatStatus(3);
                resp.setCatReason("没有类目修改额度,请联系客服");
            }
        }
    }

    /**
     * Skipped once descStatus is 1, so an accepted description is not sent again; null, or 2 after
     * a failure, allows a retry. Success stores 1, failure stores 2 with the shortened reason, and
     * the requested text is saved either way.
     */
    private void setDesc(AppletModReq req, String accessToken, FastRegisterDraft oldFastRegisterDraft, EditResp resp) {
        if (!Objects.equals(oldFastRegisterDraft.getDescStatus(), 1)
                && StringUtils.isNotBlank(req.getAppletDesc())) {
            //修改简介
            ModifySignatureReq modifySignatureReq = new ModifySignatureReq();
            modifySignatureReq.setSignature(req.getAppletDesc());
            try {
                appletAccountAPI.modifySignature(accessToken, modifySignatureReq);
                oldFastRegisterDraft.setDescStatus(1);
                oldFastRegisterDraft.setDescReason("");
                resp.setDescStatus(1);
            } catch (Exception e) {
                log.error("modify signature with error", e);
                String msg = StringUtils.abbreviate(e.getMessage(), 240);
                oldFastRegisterDraft.setDescStatus(2);
                oldFastRegisterDraft.setDescReason(msg);
                resp.setDescStatus(2);
                resp.setDescReason(msg);
            }
            oldFastRegisterDraft.setSignature(req.getAppletDesc());
            registerDraftMapper.updateByPrimaryKeySelective(oldFastRegisterDraft);
        }
    }

    /**
     * Same retry rule as setDesc: runs unless headImgStatus is already 1 and an image URL is
     * given. The URL is uploaded first through getMediaId; if that fails the media id is null and
     * the platform call decides the outcome. The URL, not the media id, is stored as logo.
     */
    private void setHeadImg(AppletModReq req, String accessToken, FastRegisterDraft oldFastRegisterDraft, EditResp resp) {
        if (!Objects.equals(oldFastRegisterDraft.getHeadImgStatus(), 1)
                && StringUtils.isNotBlank(req.getAppletHeadImg())) {
            ModifyHeadImageReq modifyHeadImageReq = new ModifyHeadImageReq();
            modifyHeadImageReq.setHeadImgMediaId(getMediaId(accessToken, req.getAppletHeadImg()));
            // The four crop values are fixed strings, identical for every image.
            modifyHeadImageReq.setX1("0");
            modifyHeadImageReq.setY1("0");
            modifyHeadImageReq.setX2("1");
            modifyHeadImageReq.setY2("1");
            try {
                appletAccountAPI.modifyHeadImage(accessToken, modifyHeadImageReq);
                oldFastRegisterDraft.setHeadImgStatus(1);
                oldFastRegisterDraft.setHeadImgReason("");
                resp.setHeadImgStatus(1);
            } catch (Exception e) {
                log.error("modify modify HeadImage with error", e);
                String msg = StringUtils.abbreviate(e.getMessage(), 240);
                oldFastRegisterDraft.setHeadImgStatus(2);
                oldFastRegisterDraft.setHeadImgReason(msg);
                resp.setHeadImgStatus(2);
                resp.setHeadImgReason(msg);
            }
            oldFastRegisterDraft.setLogo(req.getAppletHeadImg());
            registerDraftMapper.updateByPrimaryKeySelective(oldFastRegisterDraft);
        }
    }

    /**
     * Creates a draft for an app id that has none yet, taking principal name and code from the
     * app's AppletInfo row and ownership from the current user, with createBy -1 and
     * registerStatus 2. It is inserted at once so the edit steps can update it by key afterwards.
     */
    private FastRegisterDraft buildRegisterDraft(CurrentUserInfo currentUserInfo, String appId) {
        AppletInfo appletInfo =appletInfoMapper.queryByAppId(appId);
        FastRegisterDraft draft = new FastRegisterDraft();
        draft.setPrincipalName(appletInfo.getPrincipalName());
        draft.setPrincipalCode(appletInfo.getPrincipalCode());
        draft.setCorpId(currentUserInfo.getCorpId());
        draft.setBizId(currentUserInfo.getBizId());
        draft.setAppId(appId);
        draft.setRegisterStatus(2);
        draft.setCreateBy(-1l);
        draft.setCreateTime(new Date());
        registerDraftMapper.insertSelective(draft);
        return draft;
    }

    /**
     * Statuses 1 and 2 block resubmitting a name or category change, while 3 or null allow it. As
     * an instance field it is initialised at construction, even though it is declared after
     * methods that use it.
     */
    private Set<Integer> holdingStatus = Sets.newHashSet(1,2);

    /**
     * Runs unless nameStatus is 1 or 2, and only when a name is given. Uploads the license and up
     * to five extra images, calls setNickname and records the result: a returned audit id stores
     * status 1 and keeps the id, no audit id stores status 2 and resets the app info at once, and
     * an exception stores status 3 with the shortened reason.
     */
    private void setName(AppletModReq req, String accessToken, FastRegisterDraft oldFastRegisterDraft, EditResp resp) {
        if (!holdingStatus.contains(oldFastRegisterDraft.getNameStatus())
                && StringUtils.isNotBlank(req.getAppletName())) {
            SetNicknameReq setNicknameReq = new SetNicknameReq();
            setNicknameReq.setNickname(req.getAppletName());
            String licenseMediaId = getMediaId(accessToken, req.getLicense());
            setNicknameReq.setLicense(licenseMediaId);
            if (CollectionUtils.isNotEmpty(req.getOtherStuff())) {
                // Indexes 0 to 4 map onto the five other-stuff fields; with six URLs the sixth is
                // never uploaded or sent, though all six are still stored in otherStuff below.
                for (int i = 0; i < req.getOtherStuff().size(); i++) {
                    String url = req.getOtherStuff().get(i);
                    if (i == 0) {
                        setNicknameReq.setNamingOtherStuff1(getMediaId(accessToken, url));
                    } else if (i == 1) {
                        setNicknameReq.setNamingOtherStuff2(getMediaId(accessToken, url));
                    } else if (i == 2) {
                        setNicknameReq.setNamingOtherStuff3(getMediaId(accessToken, url));
                    } else if (i == 3) {
                        setNicknameReq.setNamingOtherStuff4(getMediaId(accessToken, url));
                    } else if (i == 4) {
                        setNicknameReq.setNamingOtherStuff5(getMediaId(accessToken, url));
                    }
                }
            }
            SetNicknameResp nicknameResp = null;
            try {
                nicknameResp = appletAccountAPI.setNickname(setNicknameReq, accessToken);
                if (Objects.nonNull(nicknameResp.getAuditId())) {
                    oldFastRegisterDraft.setNameStatus(1);
                    oldFastRegisterDraft.setNameReason("");
                    oldFastRegisterDraft.setNameAuditId(nicknameResp.getAuditId());
                    resp.setNameStatus(1);
                    resp.setWording(nicknameResp.getWording());
                } else {
                    oldFastRegisterDraft.setNameStatus(2);
                    oldFastRegisterDraft.setNameReason("");
                    resp.setNameStatus(2);
                    resp.setWording(nicknameResp.getWording());
                    // Status 2 here matches what dealNameAuditEvent sets for ret 3, and both paths
                    // call resetAppletInfo with the draft's app id.
                    appletService.resetAppletInfo(oldFastRegisterDraft.getAppId());
                }
            } catch (Exception e) {
                log.error("set applet nickName with error", e);
                String msg = StringUtils.abbreviate(e.getMessage(), 240);
                oldFastRegisterDraft.setNameStatus(3);
                oldFastRegisterDraft.setNameReason(msg);
                resp.setNameStatus(3);
                resp.setNameReason(msg);
            }
            // The submitted name, material URLs and license URL are saved whatever the outcome, so
            // fastRegisterInfo reports what was last sent.
            oldFastRegisterDraft.setStoreName(req.getAppletName());
            oldFastRegisterDraft.setOtherStuff(JSON.toJSONString(req.getOtherStuff()));
            oldFastRegisterDraft.setLicense(req.getLicense());
            registerDraftMapper.updateByPrimaryKeySelective(oldFastRegisterDraft);
        }

    }

    /**
     * Called after setCategory has swapped certificate URLs for media ids, so the certificates
     * passed to the SDK request carry media ids.
     */
    public AddCategoriesDto buildCategoriedDto(CategoryDto categoryDto) {
        AddCategoriesDto dto = new AddCategoriesDto();
        dto.setCerticates(categoryDto.getCerticates());
        dto.setFirst(categoryDto.getFirst());
        dto.setSecond(categoryDto.getSecond());
        return dto;
    }

    /**
     * Returns the merchant's single draft as a response, or null when there is none; more than one
     * draft throws IllegalArgumentException. The lookup passes null for the registration status.
     */
    @Override
    public FastRegisterInfoResp fastRegisterInfo() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        List<FastRegisterDraft> registerDrafts = registerDraftMapper.queryByBizIdAndRegisterStatus(currentUserInfo.getBizId(), null);
        if (CollectionUtils.isEmpty(registerDrafts)) {
            return null;
        }
        Preconditions.checkArgument(registerDrafts.size() == 1, "商户存在多个注册小程序记录");
        FastRegisterDraft draft = registerDrafts.get(0);
        FastRegisterInfoResp resp = new FastRegisterInfoResp();
        resp.setAppletDesc(draft.getSignature());
        resp.setAppletHeadImg(draft.getLogo());
        resp.setAppletName(draft.getStoreName());
        // cats and otherStuff hold JSON arrays written by setCategory and setName, parsed back
        // into lists here.
        resp.setCategories(JSONArray.parseArray(draft.getCats(), CategoryDto.class));
        resp.setRegisterStatus(draft.getRegisterStatus());
        resp.setRegisterReason(draft.getRegisterReason());
        resp.setCatReason(draft.getCatReason());
        resp.setCatStatus(draft.getCatStatus());
        resp.setCommitCodeReason(draft.getCommitCodeReason());
        resp.setCommitCodeStatus(draft.getCommitCodeStatus());
        resp.setDescReason(draft.getDescReason());
        resp.setDescStatus(draft.getDescStatus());
        resp.setDomainReason(draft.getDomainReason());
        resp.setDomainStatus(draft.getDomainStatus());
        resp.setHeadImgReason(draft.getHeadImgReason());
        resp.setHeadImgStatus(draft.getHeadImgStatus());
        resp.setLicense(draft.getLicense());
        resp.setNameReason(draft.getNameReason());
        resp.setNameStatus(draft.getNameStatus());
        resp.setOtherStuff(JSONArray.parseArray(draft.getOtherStuff(), String.class));
        resp.setSearchReason(draft.getSearchReason());
        resp.setSearchStatus(draft.getSearchStatus());
        // Principal fields go out under name, code and codeType, the same names addOrModDraft
        // reads from FastRegisterReq.
        resp.setName(draft.getPrincipalName());
        resp.setCode(draft.getPrincipalCode());
        resp.setCodeType(draft.getCodeType());
        resp.setLegalPersonaName(draft.getLegalPersonaName());
        resp.setLegalPersonaWechat(draft.getLegalPersonaWechat());
        return resp;
    }

    /**
     * Asks the platform whether the nickname hits a verification condition and returns its wording
     * and hit condition. A WeixinException becomes errorMsg on the response, other exceptions
     * propagate, and nothing is persisted.
     */
    @Override
    public CheckNameResp checkNameAvailable(CheckNameReq req) {
        log.info("checkNameAvailable with req={}", req);
        req.validate();
        String accessToken = appletCommonService.getCurrentAccessToken();
        CheckWxVerifyNicknameReq verifyNicknameReq = new CheckWxVerifyNicknameReq();
        verifyNicknameReq.setNickname(req.getNickName());
        CheckWxVerifyNicknameResp resp = null;
        CheckNameResp nameResp = new CheckNameResp();
        try {
            resp = appletAccountAPI.checkWxVerifyNickname(accessToken, verifyNicknameReq);
            if (Objects.nonNull(resp)) {
                nameResp.setWording(resp.getWording());
                nameResp.setHitCondition(resp.getHitCondition());
            }
        } catch (WeixinException e) {
            nameResp.setErrorMsg(e.getErrorMsg());
        }
        return nameResp;
    }

    /**
     * Applies a name audit result to the draft returned by queryByNameAndNotSuccess for the
     * event's nickname. ret 2 stores status 3 with the shortened reason, which lets setName run
     * again; ret 3 stores status 2 and resets the app info, as setName does when no audit id comes
     * back. Any other ret changes nothing, but the draft is still written back.
     */
    @Override
    public void dealNameAuditEvent(AppletNameAuditEvent appletNameAuditEvent) {
        log.info("dealNameAuditEvent with event={}", appletNameAuditEvent);

        FastRegisterDraft draft = registerDraftMapper.queryByNameAndNotSuccess(appletNameAuditEvent.getNickname());
        switch (appletNameAuditEvent.getRet()) {
            case 2:
                draft.setNameStatus(3);
                draft.setNameReason(StringUtils.abbreviate(appletNameAuditEvent.getReason(), 240));
                break;
            case 3:
                draft.setNameStatus(2);
                appletService.resetAppletInfo(draft.getAppId());
                break;
            default:
                break;
        }
        registerDraftMapper.updateByPrimaryKeySelective(draft);
    }

    /**
     * Maps the event's receiving user name to an app id through AppletInfo, then updates that
     * app's draft; unknown user names and apps without a draft are logged and ignored. ret 2 sets
     * catStatus 2, which keeps setCategory from resubmitting; ret 3 sets 3 with the reason, which
     * allows a retry; other values rewrite the draft unchanged.
     */
    @Override
    public void dealCategoryAuditEvent(AppletCategoryAuditEvent appletCategoryAuditEvent) {
        log.info("dealCategoryAuditEvent with event={}", appletCategoryAuditEvent);
        //通过userName 去查 初始化的数据database信息，看看是否是 scrm 秒建的
        String userName = appletCategoryAuditEvent.getToUserName();
        String appId = appletInfoMapper.queryAppIdByUserName(userName);
        if(StringUtils.isBlank(appId)){
           log.info("appId is null,event={}",appletCategoryAuditEvent);
           return;
        }
        FastRegisterDraft draft =registerDraftMapper.queryByAppId(appId);
        if(Objects.isNull(draft)){
            log.info("draft is null,event={}",appletCategoryAuditEvent);
            return;
        }
        switch (appletCategoryAuditEvent.getRet()) {
            case 2:
                draft.setCatStatus(2);
                break;
            case 3:
                draft.setCatStatus(3);
                draft.setCatReason(appletCategoryAuditEvent.getReason());
                break;
            default:
                break;
        }
        registerDraftMapper.updateByPrimaryKeySelective(draft);
    }
}
