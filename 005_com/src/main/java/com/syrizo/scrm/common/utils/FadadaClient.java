/*
 * Wraps the com.fasc v5.1 open API SDK in a Spring component, so callers get plain URLs, IDs,
 * counts or booleans for corporate info, authorization, seals, templates, sign tasks, archives and
 * usage quotas. Every public method except getAccessToken takes the same path. It builds a fresh
 * OpenApiClient from the injected appID, appSecret and fadadaUrl, wraps it in the matching domain
 * client and fetches a new token through getAccessToken. It then fills a request object, sends it
 * and unpacks the response. No client or token is kept between calls. An ApiException is logged
 * and turned into null or false instead of being rethrown, so callers must check every result.
 */
package com.syrizo.scrm.common.utils;

import com.fasc.open.api.bean.base.BaseRes;
import com.fasc.open.api.bean.common.OpenId;
import com.fasc.open.api.exception.ApiException;
import com.fasc.open.api.utils.ResultUtil;
import com.fasc.open.api.v5_1.client.ArchivesPerformanceClient;
import com.fasc.open.api.v5_1.client.CorpClient;
import com.fasc.open.api.v5_1.client.OpenApiClient;
import com.fasc.open.api.v5_1.client.OrgClient;
import com.fasc.open.api.v5_1.client.SealClient;
import com.fasc.open.api.v5_1.client.ServiceClient;
import com.fasc.open.api.v5_1.client.SignTaskClient;
import com.fasc.open.api.v5_1.client.TemplateClient;
import com.fasc.open.api.v5_1.req.archives.GetArchivesManageUrlReq;
import com.fasc.open.api.v5_1.req.corp.GetCorpAuthResourceUrlReq;
import com.fasc.open.api.v5_1.req.corp.GetCorpReq;
import com.fasc.open.api.v5_1.req.corp.GetUsageAvailablenumReq;
import com.fasc.open.api.v5_1.req.org.GetCorpEntityManageUrlReq;
import com.fasc.open.api.v5_1.req.seal.GetSealFreeSignUrlReq;
import com.fasc.open.api.v5_1.req.seal.GetSealListReq;
import com.fasc.open.api.v5_1.req.signtask.AddActorsTempInfo;
import com.fasc.open.api.v5_1.req.signtask.CreateWithTemplateReq;
import com.fasc.open.api.v5_1.req.signtask.DocFieldValueInfo;
import com.fasc.open.api.v5_1.req.signtask.FillFieldValuesReq;
import com.fasc.open.api.v5_1.req.signtask.GetOwnerDownloadUrlReq;
import com.fasc.open.api.v5_1.req.signtask.SignTaskBaseReq;
import com.fasc.open.api.v5_1.req.template.GetSignTemplateListReq;
import com.fasc.open.api.v5_1.req.template.GetTemplateManageUrlReq;
import com.fasc.open.api.v5_1.req.template.SignTemplateDetailReq;
import com.fasc.open.api.v5_1.req.template.SignTemplateListFilterInfo;
import com.fasc.open.api.v5_1.res.archives.GetArchivesManageUrlRes;
import com.fasc.open.api.v5_1.res.common.ECorpAuthUrlRes;
import com.fasc.open.api.v5_1.res.corp.CorpRes;
import com.fasc.open.api.v5_1.res.corp.GetUsageAvailablenumRes;
import com.fasc.open.api.v5_1.res.org.GetCorpEntityManageUrlRes;
import com.fasc.open.api.v5_1.res.seal.GetSealFreeSignUrlRes;
import com.fasc.open.api.v5_1.res.seal.GetSealListRes;
import com.fasc.open.api.v5_1.res.service.AccessTokenRes;
import com.fasc.open.api.v5_1.res.signtask.CreateSignTaskRes;
import com.fasc.open.api.v5_1.res.signtask.OwnerDownloadUrlRes;
import com.fasc.open.api.v5_1.res.template.GetTemplateManageUrlRes;
import com.fasc.open.api.v5_1.res.template.SignTemplateDetailRes;
import com.fasc.open.api.v5_1.res.template.SignTemplateListInfo;
import com.fasc.open.api.v5_1.res.template.SignTemplateListRes;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Holds no mutable state beyond the four injected settings. Each method builds its own SDK client
 * and request objects, so concurrent calls on this single bean share no request or token objects.
 */
@Component
public class FadadaClient {

    private static final Logger log = LoggerFactory.getLogger(FadadaClient.class);

    /**
     * appID, appSecret and fadadaUrl are the three values passed to every OpenApiClient
     * constructor in this class. Each property has a default after the colon, which is used when
     * configuration does not supply the key.
     */
    @Value("${Fadada.AppID:your-app-id}")
    private String appID;
    
    @Value("${Fadada.AppSecret:your-app-secret}")
    private String appSecret;
    
    @Value("${Fadada.FadadaUrl:https://uat-api.fadada.com/api/v5}")
    private String fadadaUrl;
    
    /**
     * Read only by createSignTaskWithTemplate. In getSealFreeSignUrl a parameter of the same name
     * shadows this field, so that method never sees the configured value.
     */
    @Value("${Fadada.BusinessId:your-business-id}")
    private String businessId;

    /**
     * 获取访问令牌
     */
    public String getAccessToken() {
        // There are two distinct null outcomes, each logged differently. An ApiException returns
        // early with the stack trace logged. A response whose data body is missing, or has no
        // token, falls through to the second log line.
        String accessToken = null;
        try {
            // A new client and a new token request are made on every call. The other methods each
            // call this once per operation, so one operation means a token request followed by the
            // operation request.
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            ServiceClient serviceClient = new ServiceClient(openApiClient);
            BaseRes<AccessTokenRes> res = serviceClient.getAccessToken();
            // Only ApiException is caught here. If getData() returns null, the token is treated
            // as missing.
            accessToken = res.getData() != null ? res.getData().getAccessToken() : null;
        } catch (ApiException e) {
            log.error("Failed to get access token from Fadada", e);
            return null;
        }

        // Only a non-null token is returned here. Emptiness is not checked, so an empty string
        // would be passed on as a valid token.
        if (accessToken != null) {
            return accessToken;
        }

        // Callers do not test the result before putting it into their requests, so a null token
        // here travels on into the following API call.
        log.error("Access token is null");
        return null;
    }

    /**
     * 获取企业管理链接
     */
    public String getCorpEntityManageUrl(String openCorpId) {
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            OrgClient orgClient = new OrgClient(openApiClient);
            // The token is fetched after the domain client is built but before the request object.
            // Its null or non-null value is copied straight into the request without a check.
            String accessToken = getAccessToken();
            
            GetCorpEntityManageUrlReq getCorpEntityManageUrlReq = new GetCorpEntityManageUrlReq();
            getCorpEntityManageUrlReq.setOpenCorpId(openCorpId);
            getCorpEntityManageUrlReq.setAccessToken(accessToken);
            
            BaseRes<GetCorpEntityManageUrlRes> res = orgClient.getCorpEntityManageUrl(getCorpEntityManageUrlReq);
            // printLog is given the client's JSON strategy so the response is serialized the same
            // way the SDK parses it. It runs before the data check, so empty responses are logged
            // too.
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            
            // Returns only the URL and discards the response code. A missing data body yields
            // null.
            return res.getData() != null ? res.getData().getEntityManageUrl() : null;
        } catch (ApiException e) {
            log.error("获取企业管理链接失败 - 企业ID: {}", openCorpId, e);
            return null;
        }
    }

    /**
     * 获取企业信息
     */
    public BaseRes<CorpRes> getCorpInfo(String clientCorpId) {
        // Keyed by clientCorpId, unlike most methods here, which take openCorpId. It returns the
        // whole BaseRes so the caller can read the code and message, and unlike its neighbours it
        // does not pass the response to printLog.
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            CorpClient corpClient = new CorpClient(openApiClient);
            String accessToken = getAccessToken();
            
            GetCorpReq getCorpReq = new GetCorpReq();
            getCorpReq.setClientCorpId(clientCorpId);
            getCorpReq.setAccessToken(accessToken);
            
            BaseRes<CorpRes> res = corpClient.get(getCorpReq);
            // A non-null return does not mean success: the caller must inspect the response code,
            // and the data body may be null.
            return res;
        } catch (ApiException e) {
            log.error("获取企业信息失败 - 企业ID: {}", clientCorpId, e);
            return null;
        }
    }

    /**
     * 获取企业认证资源URL
     */
    public String getCorpAuthUrl(String clientCorpId) {
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            CorpClient corpClient = new CorpClient(openApiClient);
            String accessToken = getAccessToken();
            
            GetCorpAuthResourceUrlReq getCorpAuthResourceUrlReq = new GetCorpAuthResourceUrlReq();
            getCorpAuthResourceUrlReq.setClientCorpId(clientCorpId);
            getCorpAuthResourceUrlReq.setAccessToken(accessToken);
            
            // Uses the same clientCorpId identifier as getCorpInfo rather than an open corp ID.
            BaseRes<ECorpAuthUrlRes> res = corpClient.getCorpAuthUrl(getCorpAuthResourceUrlReq);
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            
            // Null covers both a missing data body and a caught ApiException, and the caller
            // cannot tell these apart from the return value.
            return res.getData() != null ? res.getData().getAuthUrl() : null;
        } catch (ApiException e) {
            log.error("获取企业认证资源URL失败 - 企业ID: {}, 用户: {}", clientCorpId, e);
            return null;
        }
    }

    /**
     * 获取印章信息列表
     */
    public BaseRes<GetSealListRes> getSealInfoList(String openCorpId, List<String> categoryTypes) {
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            SealClient sealClient = new SealClient(openApiClient);
            String accessToken = getAccessToken();
            
            GetSealListReq getSealInfoListReq = new GetSealListReq();
            // Of all the methods, only this one substitutes for a null corp ID: null is sent as an
            // empty string, while the others pass openCorpId through unchanged.
            getSealInfoListReq.setOpenCorpId(openCorpId != null ? openCorpId : "");
            
            GetSealListReq.SealListFilter sealListFilter = new GetSealListReq.SealListFilter();
            // The category list is passed through as given. No default is supplied when it is null
            // or empty, so any filtering by category is left to the server.
            sealListFilter.setCategoryType(categoryTypes);
            getSealInfoListReq.setListFilter(sealListFilter);
            
            getSealInfoListReq.setAccessToken(accessToken);
            
            BaseRes<GetSealListRes> res = sealClient.getSealList(getSealInfoListReq);
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            
            // Returns the full response, as getCorpInfo and getSignTemplateDetail do, so the
            // caller reads the seal list and response code itself.
            return res;
        } catch (ApiException e) {
            log.error("获取印章信息列表失败 - 企业ID: {}", openCorpId, e);
            return null;
        }
    }

    /**
     * 获取模板管理URL
     */
    public String getTemplateManageUrl(String openCorpId) {
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            TemplateClient templateClient = new TemplateClient(openApiClient);
            String accessToken = getAccessToken();
            
            GetTemplateManageUrlReq getTemplateManageUrlReq = new GetTemplateManageUrlReq();
            getTemplateManageUrlReq.setOpenCorpId(openCorpId);
            getTemplateManageUrlReq.setAccessToken(accessToken);
            
            BaseRes<GetTemplateManageUrlRes> res = templateClient.getTemplateManageUrl(getTemplateManageUrlReq);
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            
            return res.getData() != null ? res.getData().getTemplateManageUrl() : null;
        } catch (ApiException e) {
            log.error("获取模板管理URL失败 - 企业ID: {}", openCorpId, e);
            return null;
        }
    }
    
    /**
     * 获取签署模板列表
     * @param ownerId 所有者ID
     * @return 模板信息列表
     */
    public List<SignTemplateListInfo> getSignTemplateList(String ownerId) {
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            TemplateClient templateClient = new TemplateClient(openApiClient);
            String accessToken = getAccessToken();
            
            GetSignTemplateListReq getSignTemplateListReq = new GetSignTemplateListReq();
            OpenId openId = new OpenId();
            // The owner is always sent with ID type corp, so ownerId is interpreted as a corp
            // identifier, the same as in getOwnerDownloadUrl.
            openId.setIdType("corp");
            openId.setOpenId(ownerId);
            getSignTemplateListReq.setOwnerId(openId);
            
            // 设置空的列表过滤条件
            SignTemplateListFilterInfo signTemplateListFilterInfo = new SignTemplateListFilterInfo();
            getSignTemplateListReq.setListFilter(signTemplateListFilterInfo);
            
            getSignTemplateListReq.setAccessToken(accessToken);
            
            BaseRes<SignTemplateListRes> res = templateClient.getSignTemplateList(getSignTemplateListReq);
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            
            // The list is returned exactly as received. Null means a missing data body or an
            // ApiException, and an empty list means the server returned no templates.
            return res.getData() != null ? res.getData().getSignTemplates() : null;
        } catch (ApiException e) {
            log.error("获取签署模板列表失败 - 所有者ID: {}", ownerId, e);
            return null;
        }
    }
    
    /**
     * 获取印章免验证签链接
     * @param openCorpId 企业ID
     * @param sealIds 印章ID列表
     * @param businessId 业务ID
     * @return 免验证签链接
     */
    public String getSealFreeSignUrl(String openCorpId, List<Long> sealIds, String businessId) {
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            SealClient sealClient = new SealClient(openApiClient);
            String accessToken = getAccessToken();
            
            GetSealFreeSignUrlReq getSealFreeSignUrlReq = new GetSealFreeSignUrlReq();
            getSealFreeSignUrlReq.setOpenCorpId(openCorpId);
            getSealFreeSignUrlReq.setSealIds(sealIds);
            // This is the parameter, not the field of the same name. The configured business ID is
            // not used here, so the caller decides which business ID the link is bound to.
            getSealFreeSignUrlReq.setBusinessId(businessId);
            getSealFreeSignUrlReq.setAccessToken(accessToken);
            
            BaseRes<GetSealFreeSignUrlRes> res = sealClient.getSealFreeSignUrl(getSealFreeSignUrlReq);
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            
            // Only the short form of the free-sign link is taken from the data body.
            return res.getData() != null ? res.getData().getFreeSignShortUrl() : null;
        } catch (ApiException e) {
            log.error("获取印章免验证签链接失败 - 企业ID: {}, 业务ID: {}", openCorpId, businessId, e);
            return null;
        }
    }
    
    /**
     * 获取签署模板详细信息
     * @param signTemplateId 模板ID
     * @param ownerOpenId 所有者OpenID
     * @param idType ID类型
     * @param openCorpId 企业ID
     * @return 模板详细信息
     */
    public BaseRes<SignTemplateDetailRes> getSignTemplateDetail(String signTemplateId, String ownerOpenId, String idType, String openCorpId) {
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            TemplateClient templateClient = new TemplateClient(openApiClient);
            String accessToken = getAccessToken();
            
            SignTemplateDetailReq signTemplateDetailReq = new SignTemplateDetailReq();
            OpenId openId = new OpenId();
            // Owner defaults are applied here. For example, getSignTemplateDetail("t1", null,
            // null, "c1") queries template t1 under owner {idType corp, openId c1}, and a given
            // ownerOpenId always wins over openCorpId. If both IDs are null, the owner ID is sent
            // as null.
            openId.setIdType(idType != null ? idType : "corp");
            openId.setOpenId(ownerOpenId != null ? ownerOpenId : openCorpId);
            signTemplateDetailReq.setOwnerId(openId);
            signTemplateDetailReq.setSignTemplateId(signTemplateId);
            signTemplateDetailReq.setAccessToken(accessToken);
            
            BaseRes<SignTemplateDetailRes> res = templateClient.getSignTemplateDetail(signTemplateDetailReq);
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            
            // The whole response is returned so the caller can read the template's details and
            // fields. That information is what it needs to build the DocFieldValueInfo list for
            // fillFieldValues.
            return res;
        } catch (ApiException e) {
            log.error("获取签署模板详细信息失败 - 模板ID: {}", signTemplateId, e);
            return null;
        }
    }
    
    /**
     * 使用模板创建签署任务
     * @param signTemplateId 模板ID
     * @param signTaskSubject 签署任务主题
     * @param openCorpId 企业ID
     * @param actors 参与者列表
     * @return 签署任务ID
     */
    public String createSignTaskWithTemplate(String signTemplateId, String signTaskSubject, String openCorpId, List<AddActorsTempInfo> actors) {
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            SignTaskClient signTaskClient = new SignTaskClient(openApiClient);
            String accessToken = getAccessToken();
            
            CreateWithTemplateReq createWithTemplateReq = new CreateWithTemplateReq();
            // The initiator is always typed as a corp and identified by openCorpId.
            OpenId openId = new OpenId();
            openId.setIdType("corp");
            openId.setOpenId(openCorpId);
            createWithTemplateReq.setInitiator(openId);
            createWithTemplateReq.setSignTaskSubject(signTaskSubject);
            createWithTemplateReq.setSignTemplateId(signTemplateId);
            createWithTemplateReq.setAutoStart(true);
            createWithTemplateReq.setAutoStart(true);
            createWithTemplateReq.setAutoFillFinalize(true);
            
            // This reads the injected field, so every task created through this method carries the
            // one configured business ID.
            createWithTemplateReq.setBusinessId(businessId);
            // The actor list is attached as given, without checks here. Its entries must match the
            // template's actor definitions for the server to accept the task.
            createWithTemplateReq.setActors(actors);
            createWithTemplateReq.setAccessToken(accessToken);
            
            BaseRes<CreateSignTaskRes> res = signTaskClient.createWithTemplate(createWithTemplateReq);
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            
            // The returned sign task ID is the key the later steps expect: fillFieldValues,
            // startSignTask and getOwnerDownloadUrl all take it. Null means creation failed or
            // returned no data.
            return res.getData() != null ? res.getData().getSignTaskId() : null;
        } catch (ApiException e) {
            log.error("使用模板创建签署任务失败 - 模板ID: {}, 主题: {}", signTemplateId, signTaskSubject, e);
            return null;
        }
    }
    
    /**
     * 填充字段值
     * @param signTaskId 签署任务ID
     * @param docFieldValues 文档字段值列表
     * @return 是否成功
     */
    public boolean fillFieldValues(String signTaskId, List<DocFieldValueInfo> docFieldValues) {
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            SignTaskClient signTaskClient = new SignTaskClient(openApiClient);
            String accessToken = getAccessToken();
            
            FillFieldValuesReq fillFieldValuesReq = new FillFieldValuesReq();
            fillFieldValuesReq.setSignTaskId(signTaskId);
            // The field values are sent as given. Each DocFieldValueInfo must refer to a field
            // defined in the task's template, which getSignTemplateDetail can list.
            fillFieldValuesReq.setDocFieldValues(docFieldValues);
            fillFieldValuesReq.setAccessToken(accessToken);
            
            BaseRes<Void> res = signTaskClient.fillFieldValues(fillFieldValuesReq);
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            
            // Success is an exact string match on the code 100000, so any other code, including a
            // different success-like code, gives false. getCode() is dereferenced without a check,
            // and only ApiException is caught. If it were null, the resulting NullPointerException
            // would reach the caller instead of becoming false.
            return res.getCode().equals("100000");
        } catch (ApiException e) {
            log.error("填充签署任务字段值失败 - 任务ID: {}", signTaskId, e);
            return false;
        }
    }
    
    /**
     * 开始签署任务
     * @param signTaskId 签署任务ID
     * @return 是否成功
     */
    public boolean startSignTask(String signTaskId) {
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            SignTaskClient signTaskClient = new SignTaskClient(openApiClient);
            String accessToken = getAccessToken();
            
            SignTaskBaseReq signTaskBaseReq = new SignTaskBaseReq();
            // Takes a task ID such as the one createSignTaskWithTemplate returns. Only the ID and
            // token are sent, with no other start options.
            signTaskBaseReq.setSignTaskId(signTaskId);
            signTaskBaseReq.setAccessToken(accessToken);
            
            BaseRes<Void> res = signTaskClient.start(signTaskBaseReq);
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            
            // Uses the same success rule as fillFieldValues: true only when the code is exactly
            // 100000, and false for every other code and for a caught ApiException.
            return res.getCode().equals("100000");
        } catch (ApiException e) {
            log.error("启动签署任务失败 - 任务ID: {}", signTaskId, e);
            return false;
        }
    }
    
    /**
     * 获取合同归档管理URL
     * @param openCorpId open企业ID
     * @return 归档管理URL
     */
    public String getArchivesManageUrl(String openCorpId) {
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            // Archive operations go through ArchivesPerformanceClient rather than CorpClient or
            // OrgClient, but the client is built in the same way.
            ArchivesPerformanceClient archivesPerformanceClient = new ArchivesPerformanceClient(openApiClient);
            String accessToken = getAccessToken();
            
            GetArchivesManageUrlReq getArchivesManageUrlReq = new GetArchivesManageUrlReq();
            getArchivesManageUrlReq.setOpenCorpId(openCorpId);
            getArchivesManageUrlReq.setAccessToken(accessToken);
            
            BaseRes<GetArchivesManageUrlRes> res = archivesPerformanceClient.getArchivesManageUrl(getArchivesManageUrlReq);
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            
            // As with the other URL getters, only the archive URL is returned, and the response
            // code is dropped after printLog.
            return res.getData() != null ? res.getData().getArchivesUrl() : null;
        } catch (ApiException e) {
            log.error("获取合同归档管理URL失败 - 企业ID: {}", openCorpId, e);
            return null;
        }
    }
    
    /**
     * 获取用量可用数
     * @param openCorpId open企业ID
     * @return 可用数
     */
    public Long getUsageAvailablenum(String openCorpId) {
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            CorpClient corpClient = new CorpClient(openApiClient);
            
            String accessToken = getAccessToken();
            
            GetUsageAvailablenumReq getUsageAvailablenumReq = new GetUsageAvailablenumReq();
            getUsageAvailablenumReq.setOpenCorpId(openCorpId);
            getUsageAvailablenumReq.setAccessToken(accessToken);
            
            BaseRes<GetUsageAvailablenumRes> res = corpClient.getUsageAvailablenum(getUsageAvailablenumReq);
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            
            // The count arrives as a string and is parsed. "25" becomes 25L, while "abc" or a null
            // string throws NumberFormatException. A missing data body returns null without
            // parsing.
            return res.getData() != null ? Long.parseLong(res.getData().getAvailableNum()) : null;
        } catch (ApiException | NumberFormatException e) {
            log.error("获取用量可用数失败 - 企业ID: {}", openCorpId);
            return null;
        }
    }
    
    /**
     * 获取所有者下载URL
     * @param ownerId 所有者ID
     * @param signTaskId 签署任务ID
     * @return 下载URL
     */
    public String getOwnerDownloadUrl(String ownerId, String signTaskId) {
        try {
            OpenApiClient openApiClient = new OpenApiClient(appID, appSecret, fadadaUrl);
            SignTaskClient signTaskClient = new SignTaskClient(openApiClient);
            String accessToken = getAccessToken();
            
            GetOwnerDownloadUrlReq getOwnerDownloadUrlReq = new GetOwnerDownloadUrlReq();
            OpenId openId = new OpenId();
            // The owner is typed as corp here, the same as in getSignTemplateList, so ownerId must
            // identify the corp that owns the sign task.
            openId.setIdType("corp");
            openId.setOpenId(ownerId);
            getOwnerDownloadUrlReq.setOwnerId(openId);
            getOwnerDownloadUrlReq.setSignTaskId(signTaskId);
            getOwnerDownloadUrlReq.setAccessToken(accessToken);
            
            BaseRes<OwnerDownloadUrlRes> res = signTaskClient.getOwnerDownloadUrl(getOwnerDownloadUrlReq);
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());
            
            // Returns the download URL from the data body. Null means a missing body or an
            // ApiException.
            return res.getData() != null ? res.getData().getDownloadUrl() : null;
        } catch (ApiException e) {
            log.error("获取所有者下载URL失败 - 所有者ID: {}", ownerId, e);
            return null;
        }
    }
}
