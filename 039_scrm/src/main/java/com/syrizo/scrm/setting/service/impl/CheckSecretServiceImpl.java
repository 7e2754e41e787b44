/*
 * Reports whether each secret module is usable for the logged-in user's corp and business. Both
 * public methods read the current user from LoginUtils and pass control to checkByModule: one
 * method checks the requested module, the other checks modules 1 to 8 in order. checkByModule runs
 * a per-module lookup against a token or secret table. Only modules 6 and 8 can produce an
 * unavailable result. Lookups for modules 2 to 4 still run, but their results are dropped. Any
 * module that does not fail gets an available response, and an unknown module number gets null.
 */
package com.syrizo.scrm.setting.service.impl;

import cn.mirevo.wework.sdk.api.AgentApi;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpContactToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpCustomizedToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalContactToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpAgentTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpCustomizedTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpExternalContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpSuiteTokenMapper;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkChatSecret;
import com.syrizo.scrm.dal.chat.mapper.WeworkChatSecretMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.setting.dto.req.CheckSecretReq;
import com.syrizo.scrm.setting.dto.resp.CheckSecretResp;
import com.syrizo.scrm.setting.service.CheckSecretService;
import com.syrizo.scrm.token.service.SuiteTokenService;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @description 鉴权服务
 */
@Service
public class CheckSecretServiceImpl implements CheckSecretService {
    private static final Logger log = LoggerFactory.getLogger(CheckSecretServiceImpl.class);
    @Value("${qyapi.suite.id}")
    private String suiteId;
    /**
     * Passed together with corpId in checkCustomizedApp, so only the token row for this customized
     * app counts.
     */
    @Value("${qyapi.customized.id}")
    private String customizedId;
    @Autowired
    private SuiteTokenService suiteTokenService;
    @Autowired
    private AgentApi agentApi;
    @Autowired
    private CorpAgentTokenMapper corpAgentTokenMapper;
    @Autowired
    private CorpSuiteTokenMapper corpSuiteTokenMapper;
    @Autowired
    private CorpCustomizedTokenMapper corpCustomizedTokenMapper;
    @Autowired
    private WeworkChatSecretMapper weworkChatSecretMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private CorpContactTokenMapper corpContactTokenMapper;
    @Autowired
    private CorpExternalContactTokenMapper corpExternalContactTokenMapper;
    @Autowired
    private WeworkCorpMapper weworkCorpMapper;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Override
    public CheckSecretResp checkAvailable(CheckSecretReq req) {
        // Both ids come from the login context: corpId drives modules 2, 3, 4 and 8, and bizId
        // drives module 6.
        final CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("checkAvailable with req={},corpId={},bizId={},userId={}", req, userInfo.getCorpId(), userInfo.getBizId(), userInfo.getId());
        req.validate();
        // A module outside 1 to 8 makes checkByModule return null, so this method can return null.
        return checkByModule(userInfo.getBizId(), userInfo.getCorpId(), req.getModule());
    }

    @Override
    public List<CheckSecretResp> checkAllAvailable() {
        final CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("checkAvailable with corpId={},bizId={},userId={}", userInfo.getCorpId(), userInfo.getBizId(), userInfo.getId());
        List<CheckSecretResp> resultList = Lists.newArrayList();
        // 8个模块，依次校验
        for (int i = 1; i < 9; i++) {
            CheckSecretResp item = checkByModule(userInfo.getBizId(), userInfo.getCorpId(), i);
            resultList.add(item);
        }
        return resultList;
    }

    /**
     * resp stays null unless module 6 or 8 finds a problem. For example, module 3 with no contact
     * token row still ends at the fallback: available true, reason "" and notAvailableType 0.
     */
    private CheckSecretResp checkByModule(Long bizId, String corpId, int module) {
        CheckSecretResp resp = null;
        switch (module) {
            // These modules have no check at all and always report available.
            case 1:
            case 5:
            case 7:
                break;
            case 2:
                // 已废弃的配置，只检查不影响结果
                checkAgentSecret(corpId, module);
                break;
            case 3:
                // The return value is ignored, as it is for module 2, so a contact token problem
                // is only queried and never reported.
                checkContactSecret(corpId, module);
                break;
            case 4:
                // The result is ignored here too, so module 4 always comes back available.
                checkExternalContactSecret(corpId, module);
                break;
            case 6:
                // The chat check is the only one keyed by bizId rather than corpId.
                resp = checkChatSecret(bizId, module);
                break;
            case 8:
                // 1.检查corp_customized_token表即可
                resp = checkCustomizedApp(corpId, module);
                break;
            default:
                // Only here does the method return null instead of a response.
                return null;
        }
        if (Objects.nonNull(resp)) {
            return resp;
        }
        // Passing null as the type stores notAvailableType 0.
        return new CheckSecretResp(true, "", null, module);
    }

    /**
     * 检查自建应用是否有问题
     * @param corpId 企业id
     */
    @Deprecated
    private CheckSecretResp checkAgentSecret(String corpId, int module) {
        // A missing row is NOT_CONFIG. A row fails with CONFIG_ERROR when errCode is non-null and
        // non-zero, or when errBizMsg is non-blank. Null means the row has no problem.
        CorpAgentToken agentToken = corpAgentTokenMapper.queryByCorpId(corpId);
        if (Objects.isNull(agentToken)) {
            return new CheckSecretResp(false, "没有授权自建应用", CheckSecretResp.NotAvailableType.NOT_CONFIG, module);
        }
        // A null errCode counts as no error. errCode 0 with a blank errBizMsg passes, while
        // errCode null with errBizMsg "x" fails.
        if ((Objects.nonNull(agentToken.getErrCode()) && (agentToken.getErrCode() != 0))
                || StringUtils.isNotBlank(agentToken.getErrBizMsg())) {
            // errBizMsg is preferred as the reason, and errMsg is used only when errBizMsg is
            // blank, so the reason may be null.
            String reson = StringUtils.isNotBlank(agentToken.getErrBizMsg())?agentToken.getErrBizMsg():agentToken.getErrMsg();
            return new CheckSecretResp(false, reson, CheckSecretResp.NotAvailableType.CONFIG_ERROR, module);
        }
        return null;
    }

    /**
     * 检查通讯录secret是否有问题
     * @param corpId 企业id
     */
    @Deprecated
    private CheckSecretResp checkContactSecret(String corpId, int module) {
        // Same rule as the agent check, read from the contact token table. A null return means no
        // problem.
        CorpContactToken corpContactToken = corpContactTokenMapper.queryByCorpId(corpId);
        if (Objects.isNull(corpContactToken)) {
            return new CheckSecretResp(false, "没有授权通讯录", CheckSecretResp.NotAvailableType.NOT_CONFIG, module);
        }
        if ((Objects.nonNull(corpContactToken.getErrCode()) && (corpContactToken.getErrCode() != 0))
                || StringUtils.isNotBlank(corpContactToken.getErrBizMsg())) {
            String reson = StringUtils.isNotBlank(corpContactToken.getErrBizMsg())?corpContactToken.getErrBizMsg():corpContactToken.getErrMsg();
            return new CheckSecretResp(false, reson, CheckSecretResp.NotAvailableType.CONFIG_ERROR, module);
        }
        return null;
    }


    /**
     * 检查客户联系secret是否有问题
     * @param corpId 企业id
     */
    @Deprecated
    private CheckSecretResp checkExternalContactSecret(String corpId, int module) {
        // Same rule again, read from the external contact token table.
        CorpExternalContactToken corpExternalContactToken = corpExternalContactTokenMapper.queryByCorpId(corpId);
        if (Objects.isNull(corpExternalContactToken)) {
            return new CheckSecretResp(false, "没有授权客户联系人", CheckSecretResp.NotAvailableType.NOT_CONFIG, module);
        }
        if ((Objects.nonNull(corpExternalContactToken.getErrCode()) && (corpExternalContactToken.getErrCode() != 0))
                || StringUtils.isNotBlank(corpExternalContactToken.getErrBizMsg())) {
            String reson = StringUtils.isNotBlank(corpExternalContactToken.getErrBizMsg()) ? corpExternalContactToken.getErrBizMsg() : corpExternalContactToken.getErrMsg();
            return new CheckSecretResp(false, reson, CheckSecretResp.NotAvailableType.CONFIG_ERROR, module);
        }
        return null;
    }

    private CheckSecretResp checkChatSecret(Long bizId, int module) {
        // The chat secret is found per business, so two businesses in one corp can get different
        // answers.
        final WeworkChatSecret secret = weworkChatSecretMapper.queryByBizId(bizId);
        if (Objects.isNull(secret)) {
            return new CheckSecretResp(false,"没有授权会话存档", CheckSecretResp.NotAvailableType.NOT_CONFIG, module);
        }

        // The error test matches the token checks: a non-zero errCode or a non-blank errBizMsg
        // fails, with errBizMsg preferred as the reason.
        if ((Objects.nonNull(secret.getErrCode()) && (secret.getErrCode() != 0)) || StringUtils.isNotBlank(secret.getErrBizMsg())) {
            String reson = StringUtils.isNotBlank(secret.getErrBizMsg())?secret.getErrBizMsg():secret.getErrMsg();
            return new CheckSecretResp(false, reson, CheckSecretResp.NotAvailableType.CONFIG_ERROR, module);
        }
        return null;
    }


    private CheckSecretResp checkCustomizedApp(String corpId, int module) {
        // The row must match both the corp and the configured customizedId.
        final CorpCustomizedToken corpCustomizedToken = corpCustomizedTokenMapper.getByCorpId(corpId, customizedId);
        if (corpCustomizedToken == null) {
            return new CheckSecretResp(false, "没有授权代开发自建应用", CheckSecretResp.NotAvailableType.NOT_CONFIG, module);
        }
        // An isAuth of null or 0 is reported like a missing row, with the same reason and
        // NOT_CONFIG.
        if (corpCustomizedToken.getIsAuth() == null || corpCustomizedToken.getIsAuth() == 0) {
            return new CheckSecretResp(false, "没有授权代开发自建应用", CheckSecretResp.NotAvailableType.NOT_CONFIG, module);
        }
        // 开发状态2表示配置完成
        if (corpCustomizedToken.getDevStatus() != 2) {
            // Any devStatus other than 2 means authorised but not finished, so it is CONFIG_ERROR
            // rather than NOT_CONFIG.
            return new CheckSecretResp(false, "代开发自建应用配置未完成", CheckSecretResp.NotAvailableType.CONFIG_ERROR, module);
        }
        // Passing all three checks returns null, which checkByModule turns into an available
        // response.
        return null;
    }

}
