/*
 * Holds one application's details as a mutable bean that Jackson fills from JSON, mostly
 * snake_case keys that reach the camelCase fields through @JsonAlias on each field and its setter.
 * Permissions and the home page sit in the nested AppPerm and HomeInfo classes, which are filled
 * the same way and compared by value. The single JSON key callback_url is routed through a private
 * setter that writes both callbackUrl and callbackHost. equals, hashCode and toString cover all
 * fields of each class, so two instances read from identical JSON compare equal and hash alike.
 * Setters need no particular call order.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 应用详情
 */
public class OpenapiApp {
    /**
     * aes 应用ID
     */
    @JsonAlias("aes_app_id")
    private String aesAppId;
    /**
     * 企业ID
     */
    @JsonAlias("corp_id")
    private String corpId;
    /**
     * 应用ID
     */
    @JsonAlias("app_id")
    private String appId;
    /**
     * 应用种类
     */
    @JsonAlias("app_flag")
    private Integer appFlag;
    /**
     * 应用的 agentId，对应 app_open_id
     */
    @JsonAlias("app_open_id")
    private Integer agentId;
    /**
     * 应用名称
     */
    private String name;
    /**
     * 应用图标ID
     */
    private String imgid;
    /**
     * 应用简介
     */
    private String description;
    /**
     * 应用权限
     */
    @JsonAlias("app_perm")
    private AppPerm appPerm;
    /**
     * 服务商企业ID
     */
    @JsonAlias("service_corpid")
    private String serviceCorpId;
    /**
     * 服务商应用的suite_id
     */
    @JsonAlias("suiteid")
    private Integer suiteId;
    /**
     * 第三方应用ID
     */
    @JsonAlias("thirdappid")
    private Integer thirdappid;
    /**
     * 应用的 secret
     */
    private String secret;
    /**
     * 应用的回调地址
     */
    private String callbackUrl;
    /**
     * 应用的回调地址，同样取自 callback_url
     */
    private String callbackHost;
    /**
     * 回调token
     */
    @JsonAlias("url_token")
    private String urlToken;
    /**
     * 回调aes_key
     */
    @JsonAlias("callback_aeskey")
    private String callbackAeskey;
    /**
     * 是否开启回调
     */
    @JsonAlias("callback_open")
    private Boolean callbackOpen;
    /**
     * 应用是否打开
     */
    @JsonAlias("app_open")
    private Integer appOpen;
    /**
     * 上报地理位置标识
     */
    @JsonAlias("report_loc_flag")
    private Integer reportLocFlag;
    /**
     * 会话存档权限标识
     */
    @JsonAlias("arch_rw_flag")
    private Integer archRwFlag;
    /**
     * 是否上报用户进入应用事件
     */
    @JsonAlias("is_report_enter")
    private Boolean isReportEnter;
    /**
     * 是否接收审批状态通知事件
     */
    @JsonAlias("report_approval_event")
    private Boolean reportApprovalEvent;
    /**
     * 可信域名
     */
    @JsonAlias("redirect_domain")
    private String redirectDomain;
    /**
     * 是否校验域名的icp备案
     */
    @JsonAlias("is_domain_check_icp")
    private Boolean isDomainCheckIcp;
    /**
     * 小程序域名列表
     */
    @JsonAlias("miniprogram_domains")
    private List<String> miniprogramDomains;
    /**
     * 可信域名2
     */
    @JsonAlias("redirect_domain2")
    private String redirectDomain2;
    /**
     * ios应用的bundle-id
     */
    @JsonAlias("bundleid")
    private String bundleId;
    /**
     * 是否为ios应用
     */
    @JsonAlias("b_ios")
    private Boolean bIos;
    /**
     * 安卓应用的签名
     */
    @JsonAlias("signature_android")
    private String signatureAndroid;
    /**
     * 安卓应用的包名
     */
    @JsonAlias("packagename")
    private String packageName;
    /**
     * 是否为安卓应用
     */
    @JsonAlias("b_android")
    private Boolean bAndroid;
    /**
     * 应用主页信息
     */
    @JsonAlias("home_info")
    private HomeInfo homeInfo;
    /**
     * 应用类型
     */
    @JsonAlias("app_type")
    private String appType;

    /**
     * Getters return the stored value as is, with no defaults or copies, so any key absent from
     * the JSON leaves null here; the boxed Integer and Boolean types keep that absence distinct
     * from 0 or false.
     */
    public String getAesAppId() {
        return aesAppId;
    }

    public String getCorpId() {
        return corpId;
    }

    public String getAppId() {
        return appId;
    }

    public Integer getAppFlag() {
        return appFlag;
    }

    /**
     * Filled from the JSON key app_open_id through the field and setter alias, or from a key named
     * agentId; without that alias the app_open_id value would never reach this field.
     */
    public Integer getAgentId() {
        return agentId;
    }

    public String getName() {
        return name;
    }

    public String getImgid() {
        return imgid;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the nested object itself, so changing its fields through this reference also changes
     * what this object's equals and hashCode compute.
     */
    public AppPerm getAppPerm() {
        return appPerm;
    }

    public String getServiceCorpId() {
        return serviceCorpId;
    }

    public Integer getSuiteId() {
        return suiteId;
    }

    public Integer getThirdappid() {
        return thirdappid;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * Right after a JSON read that carried callback_url, this matches getCallbackHost, because one
     * private setter writes both; later calls to either public setter can make them differ.
     */
    public String getCallbackUrl() {
        return callbackUrl;
    }

    public String getCallbackHost() {
        return callbackHost;
    }

    public String getUrlToken() {
        return urlToken;
    }

    public String getCallbackAeskey() {
        return callbackAeskey;
    }

    /**
     * Boxed Boolean: null here means the key was missing, which equals and hashCode treat as a
     * value of its own, distinct from false.
     */
    public Boolean getCallbackOpen() {
        return callbackOpen;
    }

    public Integer getAppOpen() {
        return appOpen;
    }

    public Integer getReportLocFlag() {
        return reportLocFlag;
    }

    public Integer getArchRwFlag() {
        return archRwFlag;
    }

    public Boolean getIsReportEnter() {
        return isReportEnter;
    }

    public Boolean getReportApprovalEvent() {
        return reportApprovalEvent;
    }

    public String getRedirectDomain() {
        return redirectDomain;
    }

    public Boolean getIsDomainCheckIcp() {
        return isDomainCheckIcp;
    }

    /**
     * Returns the stored list itself rather than a copy, so a caller that adds or removes entries
     * changes this object's equality and hash result.
     */
    public List<String> getMiniprogramDomains() {
        return miniprogramDomains;
    }

    public String getRedirectDomain2() {
        return redirectDomain2;
    }

    public String getBundleId() {
        return bundleId;
    }

    /**
     * Follows the bIos field as written; reading the b_ios key is handled by the alias on the
     * field and on setBIos.
     */
    public Boolean getBIos() {
        return bIos;
    }

    public String getSignatureAndroid() {
        return signatureAndroid;
    }

    public String getPackageName() {
        return packageName;
    }

    public Boolean getBAndroid() {
        return bAndroid;
    }

    public HomeInfo getHomeInfo() {
        return homeInfo;
    }

    public String getAppType() {
        return appType;
    }

    /**
     * Repeats the field's alias on the setter; Jackson joins a field's and its setter's
     * annotations into one property, so either key aes_app_id or aesAppId sets this field, and
     * both places must be kept in step when renaming.
     */
    @JsonAlias("aes_app_id")
    public void setAesAppId(final String aesAppId) {
        this.aesAppId = aesAppId;
    }

    @JsonAlias("corp_id")
    public void setCorpId(final String corpId) {
        this.corpId = corpId;
    }

    @JsonAlias("app_id")
    public void setAppId(final String appId) {
        this.appId = appId;
    }

    @JsonAlias("app_flag")
    public void setAppFlag(final Integer appFlag) {
        this.appFlag = appFlag;
    }

    /**
     * The alias here, and the matching one on the field, are the only link between the key
     * app_open_id and agentId; no conversion is done, the Integer is stored as Jackson produced
     * it.
     */
    @JsonAlias("app_open_id")
    public void setAgentId(final Integer agentId) {
        this.agentId = agentId;
    }

    /**
     * No alias: name, imgid, description and secret are read only from JSON keys spelled exactly
     * as the field names.
     */
    public void setName(final String name) {
        this.name = name;
    }

    public void setImgid(final String imgid) {
        this.imgid = imgid;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @JsonAlias("app_perm")
    public void setAppPerm(final AppPerm appPerm) {
        this.appPerm = appPerm;
    }

    @JsonAlias("service_corpid")
    public void setServiceCorpId(final String serviceCorpId) {
        this.serviceCorpId = serviceCorpId;
    }

    /**
     * The key suiteid is read into an Integer; the stored value is whatever Jackson produced for
     * it, and null when the key is absent.
     */
    @JsonAlias("suiteid")
    public void setSuiteId(final Integer suiteId) {
        this.suiteId = suiteId;
    }

    @JsonAlias("thirdappid")
    public void setThirdappid(final Integer thirdappid) {
        this.thirdappid = thirdappid;
    }

    /**
     * Stores the value unchanged; like every other field it takes part in equals, hashCode and
     * toString.
     */
    public void setSecret(final String secret) {
        this.secret = secret;
    }

    /**
     * The JSON key callback_url fills both callbackUrl and callbackHost, as their field comments
     * note, through setCallbackUrlFromJson below.
     */
    public void setCallbackUrl(final String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    @JsonProperty("callback_url")
    private void setCallbackUrlFromJson(final String callbackUrl) {
        this.callbackUrl = callbackUrl;
        this.callbackHost = callbackUrl;
    }

    /**
     * Touches only callbackHost; since Jackson calls each setter as its key is read, a key
     * callbackHost after callback_url in the same JSON replaces the copy written by the private
     * setter.
     */
    public void setCallbackHost(final String callbackHost) {
        this.callbackHost = callbackHost;
    }

    @JsonAlias("url_token")
    public void setUrlToken(final String urlToken) {
        this.urlToken = urlToken;
    }

    @JsonAlias("callback_aeskey")
    public void setCallbackAeskey(final String callbackAeskey) {
        this.callbackAeskey = callbackAeskey;
    }

    /**
     * Boxed Boolean, so a JSON null or a missing key leaves null rather than false.
     */
    @JsonAlias("callback_open")
    public void setCallbackOpen(final Boolean callbackOpen) {
        this.callbackOpen = callbackOpen;
    }

    @JsonAlias("app_open")
    public void setAppOpen(final Integer appOpen) {
        this.appOpen = appOpen;
    }

    @JsonAlias("report_loc_flag")
    public void setReportLocFlag(final Integer reportLocFlag) {
        this.reportLocFlag = reportLocFlag;
    }

    @JsonAlias("arch_rw_flag")
    public void setArchRwFlag(final Integer archRwFlag) {
        this.archRwFlag = archRwFlag;
    }

    @JsonAlias("is_report_enter")
    public void setIsReportEnter(final Boolean isReportEnter) {
        this.isReportEnter = isReportEnter;
    }

    @JsonAlias("report_approval_event")
    public void setReportApprovalEvent(final Boolean reportApprovalEvent) {
        this.reportApprovalEvent = reportApprovalEvent;
    }

    @JsonAlias("redirect_domain")
    public void setRedirectDomain(final String redirectDomain) {
        this.redirectDomain = redirectDomain;
    }

    @JsonAlias("is_domain_check_icp")
    public void setIsDomainCheckIcp(final Boolean isDomainCheckIcp) {
        this.isDomainCheckIcp = isDomainCheckIcp;
    }

    /**
     * Keeps the caller's list by reference; later changes to that list show through this object's
     * getter, equals and hashCode.
     */
    @JsonAlias("miniprogram_domains")
    public void setMiniprogramDomains(final List<String> miniprogramDomains) {
        this.miniprogramDomains = miniprogramDomains;
    }

    @JsonAlias("redirect_domain2")
    public void setRedirectDomain2(final String redirectDomain2) {
        this.redirectDomain2 = redirectDomain2;
    }

    @JsonAlias("bundleid")
    public void setBundleId(final String bundleId) {
        this.bundleId = bundleId;
    }

    /**
     * Alias b_ios joins this setter to the field of the same name, so the JSON flag lands in bIos.
     */
    @JsonAlias("b_ios")
    public void setBIos(final Boolean bIos) {
        this.bIos = bIos;
    }

    @JsonAlias("signature_android")
    public void setSignatureAndroid(final String signatureAndroid) {
        this.signatureAndroid = signatureAndroid;
    }

    @JsonAlias("packagename")
    public void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    @JsonAlias("b_android")
    public void setBAndroid(final Boolean bAndroid) {
        this.bAndroid = bAndroid;
    }

    /**
     * Alias home_info lets Jackson build a nested HomeInfo from that JSON object and pass it here.
     */
    @JsonAlias("home_info")
    public void setHomeInfo(final HomeInfo homeInfo) {
        this.homeInfo = homeInfo;
    }

    /**
     * Last of the aliased setters; appType is a plain String, with no check on its content.
     */
    @JsonAlias("app_type")
    public void setAppType(final String appType) {
        this.appType = appType;
    }

    /**
     * Value equality over every field: identity and type checks first, then canEqual, then each
     * pair in turn, with the boxed numeric and Boolean fields before the strings, lists and nested
     * objects. A pair matches when both are null or equals returns true; the first mismatch
     * returns false at once.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OpenapiApp)) return false;
        final OpenapiApp other = (OpenapiApp) o;
        // Asks the other object, not this one, so a subclass that overrides canEqual can refuse to
        // equal a plain OpenapiApp, which keeps equals symmetric across the two types.
        if (!other.canEqual((Object) this)) return false;
        final Object this$appFlag = this.getAppFlag();
        final Object other$appFlag = other.getAppFlag();
        // An Integer compares by value, so 5 equals 5 even when the two objects are distinct
        // boxes; null equals only null.
        if (this$appFlag == null ? other$appFlag != null : !this$appFlag.equals(other$appFlag)) return false;
        final Object this$agentId = this.getAgentId();
        final Object other$agentId = other.getAgentId();
        if (this$agentId == null ? other$agentId != null : !this$agentId.equals(other$agentId)) return false;
        final Object this$suiteId = this.getSuiteId();
        final Object other$suiteId = other.getSuiteId();
        if (this$suiteId == null ? other$suiteId != null : !this$suiteId.equals(other$suiteId)) return false;
        final Object this$thirdappid = this.getThirdappid();
        final Object other$thirdappid = other.getThirdappid();
        if (this$thirdappid == null ? other$thirdappid != null : !this$thirdappid.equals(other$thirdappid))
            return false;
        final Object this$callbackOpen = this.getCallbackOpen();
        final Object other$callbackOpen = other.getCallbackOpen();
        if (this$callbackOpen == null ? other$callbackOpen != null : !this$callbackOpen.equals(other$callbackOpen))
            return false;
        final Object this$appOpen = this.getAppOpen();
        final Object other$appOpen = other.getAppOpen();
        if (this$appOpen == null ? other$appOpen != null : !this$appOpen.equals(other$appOpen)) return false;
        final Object this$reportLocFlag = this.getReportLocFlag();
        final Object other$reportLocFlag = other.getReportLocFlag();
        if (this$reportLocFlag == null ? other$reportLocFlag != null : !this$reportLocFlag.equals(other$reportLocFlag))
            return false;
        final Object this$archRwFlag = this.getArchRwFlag();
        final Object other$archRwFlag = other.getArchRwFlag();
        if (this$archRwFlag == null ? other$archRwFlag != null : !this$archRwFlag.equals(other$archRwFlag))
            return false;
        final Object this$isReportEnter = this.getIsReportEnter();
        final Object other$isReportEnter = other.getIsReportEnter();
        if (this$isReportEnter == null ? other$isReportEnter != null : !this$isReportEnter.equals(other$isReportEnter))
            return false;
        final Object this$reportApprovalEvent = this.getReportApprovalEvent();
        final Object other$reportApprovalEvent = other.getReportApprovalEvent();
        if (this$reportApprovalEvent == null ? other$reportApprovalEvent != null : !this$reportApprovalEvent.equals(other$reportApprovalEvent))
            return false;
        final Object this$isDomainCheckIcp = this.getIsDomainCheckIcp();
        final Object other$isDomainCheckIcp = other.getIsDomainCheckIcp();
        if (this$isDomainCheckIcp == null ? other$isDomainCheckIcp != null : !this$isDomainCheckIcp.equals(other$isDomainCheckIcp))
            return false;
        final Object this$bIos = this.getBIos();
        final Object other$bIos = other.getBIos();
        if (this$bIos == null ? other$bIos != null : !this$bIos.equals(other$bIos)) return false;
        final Object this$bAndroid = this.getBAndroid();
        final Object other$bAndroid = other.getBAndroid();
        if (this$bAndroid == null ? other$bAndroid != null : !this$bAndroid.equals(other$bAndroid)) return false;
        // Strings compare with String.equals, which is exact and case-sensitive: "Abc" and "abc"
        // do not match.
        final Object this$aesAppId = this.getAesAppId();
        final Object other$aesAppId = other.getAesAppId();
        if (this$aesAppId == null ? other$aesAppId != null : !this$aesAppId.equals(other$aesAppId)) return false;
        final Object this$corpId = this.getCorpId();
        final Object other$corpId = other.getCorpId();
        if (this$corpId == null ? other$corpId != null : !this$corpId.equals(other$corpId)) return false;
        final Object this$appId = this.getAppId();
        final Object other$appId = other.getAppId();
        if (this$appId == null ? other$appId != null : !this$appId.equals(other$appId)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$imgid = this.getImgid();
        final Object other$imgid = other.getImgid();
        if (this$imgid == null ? other$imgid != null : !this$imgid.equals(other$imgid)) return false;
        final Object this$description = this.getDescription();
        final Object other$description = other.getDescription();
        if (this$description == null ? other$description != null : !this$description.equals(other$description))
            return false;
        // Delegates to AppPerm.equals, which compares the permission flag, the visibility flag and
        // the three lists field by field.
        final Object this$appPerm = this.getAppPerm();
        final Object other$appPerm = other.getAppPerm();
        if (this$appPerm == null ? other$appPerm != null : !this$appPerm.equals(other$appPerm)) return false;
        final Object this$serviceCorpId = this.getServiceCorpId();
        final Object other$serviceCorpId = other.getServiceCorpId();
        if (this$serviceCorpId == null ? other$serviceCorpId != null : !this$serviceCorpId.equals(other$serviceCorpId))
            return false;
        final Object this$secret = this.getSecret();
        final Object other$secret = other.getSecret();
        if (this$secret == null ? other$secret != null : !this$secret.equals(other$secret)) return false;
        final Object this$callbackUrl = this.getCallbackUrl();
        final Object other$callbackUrl = other.getCallbackUrl();
        if (this$callbackUrl == null ? other$callbackUrl != null : !this$callbackUrl.equals(other$callbackUrl))
            return false;
        final Object this$callbackHost = this.getCallbackHost();
        final Object other$callbackHost = other.getCallbackHost();
        if (this$callbackHost == null ? other$callbackHost != null : !this$callbackHost.equals(other$callbackHost))
            return false;
        final Object this$urlToken = this.getUrlToken();
        final Object other$urlToken = other.getUrlToken();
        if (this$urlToken == null ? other$urlToken != null : !this$urlToken.equals(other$urlToken)) return false;
        final Object this$callbackAeskey = this.getCallbackAeskey();
        final Object other$callbackAeskey = other.getCallbackAeskey();
        if (this$callbackAeskey == null ? other$callbackAeskey != null : !this$callbackAeskey.equals(other$callbackAeskey))
            return false;
        final Object this$redirectDomain = this.getRedirectDomain();
        final Object other$redirectDomain = other.getRedirectDomain();
        if (this$redirectDomain == null ? other$redirectDomain != null : !this$redirectDomain.equals(other$redirectDomain))
            return false;
        // List.equals needs the same elements in the same order: ["a","b"] and ["b","a"] differ,
        // as do ["a"] and ["a","a"].
        final Object this$miniprogramDomains = this.getMiniprogramDomains();
        final Object other$miniprogramDomains = other.getMiniprogramDomains();
        if (this$miniprogramDomains == null ? other$miniprogramDomains != null : !this$miniprogramDomains.equals(other$miniprogramDomains))
            return false;
        final Object this$redirectDomain2 = this.getRedirectDomain2();
        final Object other$redirectDomain2 = other.getRedirectDomain2();
        if (this$redirectDomain2 == null ? other$redirectDomain2 != null : !this$redirectDomain2.equals(other$redirectDomain2))
            return false;
        final Object this$bundleId = this.getBundleId();
        final Object other$bundleId = other.getBundleId();
        if (this$bundleId == null ? other$bundleId != null : !this$bundleId.equals(other$bundleId)) return false;
        final Object this$signatureAndroid = this.getSignatureAndroid();
        final Object other$signatureAndroid = other.getSignatureAndroid();
        if (this$signatureAndroid == null ? other$signatureAndroid != null : !this$signatureAndroid.equals(other$signatureAndroid))
            return false;
        final Object this$packageName = this.getPackageName();
        final Object other$packageName = other.getPackageName();
        if (this$packageName == null ? other$packageName != null : !this$packageName.equals(other$packageName))
            return false;
        final Object this$homeInfo = this.getHomeInfo();
        final Object other$homeInfo = other.getHomeInfo();
        // HomeInfo.equals compares the url strings, so two distinct HomeInfo objects with the same
        // url match here.
        if (this$homeInfo == null ? other$homeInfo != null : !this$homeInfo.equals(other$homeInfo)) return false;
        final Object this$appType = this.getAppType();
        final Object other$appType = other.getAppType();
        if (this$appType == null ? other$appType != null : !this$appType.equals(other$appType)) return false;
        // Reached only when every field pair matched.
        return true;
    }

    /**
     * Protected hook used by equals; a subclass that adds fields must override both this and
     * equals for comparisons to stay symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof OpenapiApp;
    }

    /**
     * Folds every field that equals compares, in the same order, into result = result * 59 +
     * fieldHash, with null counting as 43. Objects that are equal therefore always hash alike, and
     * int overflow silently wraps.
     */
    @Override
    public int hashCode() {
        // Worked start: result is 1, so a null appFlag gives 1 * 59 + 43 = 102, while appFlag 5
        // gives 59 + 5 = 64, since an Integer hashes to its own value.
        final int PRIME = 59;
        int result = 1;
        final Object $appFlag = this.getAppFlag();
        result = result * PRIME + ($appFlag == null ? 43 : $appFlag.hashCode());
        final Object $agentId = this.getAgentId();
        result = result * PRIME + ($agentId == null ? 43 : $agentId.hashCode());
        final Object $suiteId = this.getSuiteId();
        result = result * PRIME + ($suiteId == null ? 43 : $suiteId.hashCode());
        final Object $thirdappid = this.getThirdappid();
        result = result * PRIME + ($thirdappid == null ? 43 : $thirdappid.hashCode());
        final Object $callbackOpen = this.getCallbackOpen();
        result = result * PRIME + ($callbackOpen == null ? 43 : $callbackOpen.hashCode());
        final Object $appOpen = this.getAppOpen();
        result = result * PRIME + ($appOpen == null ? 43 : $appOpen.hashCode());
        final Object $reportLocFlag = this.getReportLocFlag();
        result = result * PRIME + ($reportLocFlag == null ? 43 : $reportLocFlag.hashCode());
        final Object $archRwFlag = this.getArchRwFlag();
        result = result * PRIME + ($archRwFlag == null ? 43 : $archRwFlag.hashCode());
        final Object $isReportEnter = this.getIsReportEnter();
        result = result * PRIME + ($isReportEnter == null ? 43 : $isReportEnter.hashCode());
        final Object $reportApprovalEvent = this.getReportApprovalEvent();
        result = result * PRIME + ($reportApprovalEvent == null ? 43 : $reportApprovalEvent.hashCode());
        final Object $isDomainCheckIcp = this.getIsDomainCheckIcp();
        result = result * PRIME + ($isDomainCheckIcp == null ? 43 : $isDomainCheckIcp.hashCode());
        final Object $bIos = this.getBIos();
        result = result * PRIME + ($bIos == null ? 43 : $bIos.hashCode());
        final Object $bAndroid = this.getBAndroid();
        result = result * PRIME + ($bAndroid == null ? 43 : $bAndroid.hashCode());
        final Object $aesAppId = this.getAesAppId();
        result = result * PRIME + ($aesAppId == null ? 43 : $aesAppId.hashCode());
        final Object $corpId = this.getCorpId();
        result = result * PRIME + ($corpId == null ? 43 : $corpId.hashCode());
        final Object $appId = this.getAppId();
        result = result * PRIME + ($appId == null ? 43 : $appId.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $imgid = this.getImgid();
        result = result * PRIME + ($imgid == null ? 43 : $imgid.hashCode());
        final Object $description = this.getDescription();
        result = result * PRIME + ($description == null ? 43 : $description.hashCode());
        final Object $appPerm = this.getAppPerm();
        // Uses AppPerm.hashCode, which is value-based, so two equal permission objects add the
        // same amount here.
        result = result * PRIME + ($appPerm == null ? 43 : $appPerm.hashCode());
        final Object $serviceCorpId = this.getServiceCorpId();
        result = result * PRIME + ($serviceCorpId == null ? 43 : $serviceCorpId.hashCode());
        final Object $secret = this.getSecret();
        result = result * PRIME + ($secret == null ? 43 : $secret.hashCode());
        final Object $callbackUrl = this.getCallbackUrl();
        result = result * PRIME + ($callbackUrl == null ? 43 : $callbackUrl.hashCode());
        final Object $callbackHost = this.getCallbackHost();
        result = result * PRIME + ($callbackHost == null ? 43 : $callbackHost.hashCode());
        final Object $urlToken = this.getUrlToken();
        result = result * PRIME + ($urlToken == null ? 43 : $urlToken.hashCode());
        final Object $callbackAeskey = this.getCallbackAeskey();
        result = result * PRIME + ($callbackAeskey == null ? 43 : $callbackAeskey.hashCode());
        final Object $redirectDomain = this.getRedirectDomain();
        result = result * PRIME + ($redirectDomain == null ? 43 : $redirectDomain.hashCode());
        final Object $miniprogramDomains = this.getMiniprogramDomains();
        // List.hashCode depends on element order, matching the order-sensitive list comparison in
        // equals.
        result = result * PRIME + ($miniprogramDomains == null ? 43 : $miniprogramDomains.hashCode());
        final Object $redirectDomain2 = this.getRedirectDomain2();
        result = result * PRIME + ($redirectDomain2 == null ? 43 : $redirectDomain2.hashCode());
        final Object $bundleId = this.getBundleId();
        result = result * PRIME + ($bundleId == null ? 43 : $bundleId.hashCode());
        final Object $signatureAndroid = this.getSignatureAndroid();
        result = result * PRIME + ($signatureAndroid == null ? 43 : $signatureAndroid.hashCode());
        final Object $packageName = this.getPackageName();
        result = result * PRIME + ($packageName == null ? 43 : $packageName.hashCode());
        final Object $homeInfo = this.getHomeInfo();
        result = result * PRIME + ($homeInfo == null ? 43 : $homeInfo.hashCode());
        final Object $appType = this.getAppType();
        result = result * PRIME + ($appType == null ? 43 : $appType.hashCode());
        return result;
    }

    /**
     * Joins each field name with its getter's value: null prints as "null", lists print through
     * their own toString, and the nested objects print through theirs, for example
     * appPerm=OpenapiApp.AppPerm(appPermFlag=null, ...).
     */
    @Override
    public String toString() {
        return "OpenapiApp(aesAppId=" + this.getAesAppId() + ", corpId=" + this.getCorpId() + ", appId=" + this.getAppId() + ", appFlag=" + this.getAppFlag() + ", agentId=" + this.getAgentId() + ", name=" + this.getName() + ", imgid=" + this.getImgid() + ", description=" + this.getDescription() + ", appPerm=" + this.getAppPerm() + ", serviceCorpId=" + this.getServiceCorpId() + ", suiteId=" + this.getSuiteId() + ", thirdappid=" + this.getThirdappid() + ", secret=" + this.getSecret() + ", callbackUrl=" + this.getCallbackUrl() + ", callbackHost=" + this.getCallbackHost() + ", urlToken=" + this.getUrlToken() + ", callbackAeskey=" + this.getCallbackAeskey() + ", callbackOpen=" + this.getCallbackOpen() + ", appOpen=" + this.getAppOpen() + ", reportLocFlag=" + this.getReportLocFlag() + ", archRwFlag=" + this.getArchRwFlag() + ", isReportEnter=" + this.getIsReportEnter() + ", reportApprovalEvent=" + this.getReportApprovalEvent() + ", redirectDomain=" + this.getRedirectDomain() + ", isDomainCheckIcp=" + this.getIsDomainCheckIcp() + ", miniprogramDomains=" + this.getMiniprogramDomains() + ", redirectDomain2=" + this.getRedirectDomain2() + ", bundleId=" + this.getBundleId() + ", bIos=" + this.getBIos() + ", signatureAndroid=" + this.getSignatureAndroid() + ", packageName=" + this.getPackageName() + ", bAndroid=" + this.getBAndroid() + ", homeInfo=" + this.getHomeInfo() + ", appType=" + this.getAppType() + ")";
    }

    /**
     * Nested value holding one url; the JSON key url matches the field name directly, so this
     * class needs no alias.
     */
    public static class HomeInfo {
        private String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(final String url) {
            this.url = url;
        }

        /**
         * Same pattern as the outer equals, reduced to one field: identity, type, canEqual, then a
         * null-safe comparison of url.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof HomeInfo)) return false;
            final HomeInfo other = (HomeInfo) o;
            // Calling canEqual on the other object keeps equals symmetric if a subclass narrows
            // what it will match.
            if (!other.canEqual((Object) this)) return false;
            final Object this$url = this.getUrl();
            final Object other$url = other.getUrl();
            if (this$url == null ? other$url != null : !this$url.equals(other$url)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof HomeInfo;
        }

        /**
         * With one field the result is 1 * 59 + urlHash: a null url gives 59 + 43 = 102, and url
         * "a" gives 59 + 97 = 156.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $url = this.getUrl();
            result = result * PRIME + ($url == null ? 43 : $url.hashCode());
            return result;
        }

        /**
         * Prints the url through the getter, which shows "null" when none was set.
         */
        @Override
        public String toString() {
            return "OpenapiApp.HomeInfo(url=" + this.getUrl() + ")";
        }
    }

    /**
     * Nested permission data: a numeric flag, a visibility flag and three lists of member,
     * department and tag ids; the first two are read from snake_case keys through aliases, and the
     * lists from keys spelled as their field names.
     */
    public static class AppPerm {
        /**
         * 应用权限范围
         */
        @JsonAlias("app_perm_flag")
        private Integer appPermFlag;
        /**
         * 是否对超级管理员可见
         */
        @JsonAlias("superadmin_visible")
        private Boolean superadminVisible;
        /**
         * 允许使用应用的成员id列表
         */
        private List<String> vids;
        /**
         * 允许使用应用的部门id列表
         */
        private List<String> partyids;
        /**
         * 允许使用应用的标签id列表
         */
        private List<String> tags;

        /**
         * Boxed Integer, so a missing app_perm_flag reads as null rather than 0.
         */
        public Integer getAppPermFlag() {
            return appPermFlag;
        }

        public Boolean getSuperadminVisible() {
            return superadminVisible;
        }

        /**
         * Returns the stored list itself, with no copy, so changes made through it alter this
         * object's equals and hashCode results.
         */
        public List<String> getVids() {
            return vids;
        }

        public List<String> getPartyids() {
            return partyids;
        }

        public List<String> getTags() {
            return tags;
        }

        /**
         * Alias kept on the setter as well as the field, so the key app_perm_flag and the key
         * appPermFlag both reach this field.
         */
        @JsonAlias("app_perm_flag")
        public void setAppPermFlag(final Integer appPermFlag) {
            this.appPermFlag = appPermFlag;
        }

        @JsonAlias("superadmin_visible")
        public void setSuperadminVisible(final Boolean superadminVisible) {
            this.superadminVisible = superadminVisible;
        }

        /**
         * Stores the list by reference; vids, partyids and tags are each read from keys spelled
         * like the field names.
         */
        public void setVids(final List<String> vids) {
            this.vids = vids;
        }

        public void setPartyids(final List<String> partyids) {
            this.partyids = partyids;
        }

        public void setTags(final List<String> tags) {
            this.tags = tags;
        }

        /**
         * Compares the two flags first, then vids, partyids and tags with List.equals, so the same
         * ids in a different order make two permission objects unequal.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof AppPerm)) return false;
            final AppPerm other = (AppPerm) o;
            // Asks the other object for permission, the same symmetry guard used by the outer
            // class and by HomeInfo.
            if (!other.canEqual((Object) this)) return false;
            final Object this$appPermFlag = this.getAppPermFlag();
            final Object other$appPermFlag = other.getAppPermFlag();
            if (this$appPermFlag == null ? other$appPermFlag != null : !this$appPermFlag.equals(other$appPermFlag))
                return false;
            final Object this$superadminVisible = this.getSuperadminVisible();
            final Object other$superadminVisible = other.getSuperadminVisible();
            if (this$superadminVisible == null ? other$superadminVisible != null : !this$superadminVisible.equals(other$superadminVisible))
                return false;
            final Object this$vids = this.getVids();
            final Object other$vids = other.getVids();
            if (this$vids == null ? other$vids != null : !this$vids.equals(other$vids)) return false;
            final Object this$partyids = this.getPartyids();
            final Object other$partyids = other.getPartyids();
            if (this$partyids == null ? other$partyids != null : !this$partyids.equals(other$partyids)) return false;
            final Object this$tags = this.getTags();
            final Object other$tags = other.getTags();
            if (this$tags == null ? other$tags != null : !this$tags.equals(other$tags)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof AppPerm;
        }

        /**
         * Same fold as the outer hashCode over five fields; with every field null it runs 102,
         * 6061, 357642, 21100921, then 1244954382, still within int range.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $appPermFlag = this.getAppPermFlag();
            result = result * PRIME + ($appPermFlag == null ? 43 : $appPermFlag.hashCode());
            final Object $superadminVisible = this.getSuperadminVisible();
            result = result * PRIME + ($superadminVisible == null ? 43 : $superadminVisible.hashCode());
            final Object $vids = this.getVids();
            result = result * PRIME + ($vids == null ? 43 : $vids.hashCode());
            final Object $partyids = this.getPartyids();
            result = result * PRIME + ($partyids == null ? 43 : $partyids.hashCode());
            final Object $tags = this.getTags();
            result = result * PRIME + ($tags == null ? 43 : $tags.hashCode());
            return result;
        }

        /**
         * Prints each field through its getter; lists appear as [x, y] and missing ones as null.
         */
        @Override
        public String toString() {
            return "OpenapiApp.AppPerm(appPermFlag=" + this.getAppPermFlag() + ", superadminVisible=" + this.getSuperadminVisible() + ", vids=" + this.getVids() + ", partyids=" + this.getPartyids() + ", tags=" + this.getTags() + ")";
        }
    }
}
