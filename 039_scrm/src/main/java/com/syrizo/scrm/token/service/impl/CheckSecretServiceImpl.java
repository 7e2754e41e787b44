/*
 * Reports, for the logged-in user's corp, whether each integration module's stored credentials are
 * usable. Both public methods take the corp ID from LoginUtils and pass it to checkByModule. That
 * method reads one persisted record per module through the injected mappers and turns it into a
 * CheckSecretResp: available, not configured, configuration error, or member-range mismatch.
 * Module 5 compares per-user authorization flags instead of reading a token record.
 * checkAllAvailable runs modules 1 to 6 in order, so its result list is positional.
 */
package com.syrizo.scrm.token.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpContactToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalContactToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpSuiteToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpAgentTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpExternalContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpSuiteTokenMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkChatSecret;
import com.syrizo.scrm.dal.chat.mapper.WeworkChatSecretMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.token.dto.req.CheckSecretReq;
import com.syrizo.scrm.token.dto.resp.CheckSecretResp;
import com.syrizo.scrm.token.service.CheckSecretService;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CheckSecretServiceImpl implements CheckSecretService {

    private static final Logger log = LoggerFactory.getLogger(CheckSecretServiceImpl.class);

    /**
     * Each mapper is only queried here, keyed by corpId; nothing in this class writes back.
     */
    @Autowired
    private CorpAgentTokenMapper corpAgentTokenMapper;
    @Autowired
    private CorpSuiteTokenMapper corpSuiteTokenMapper;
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

    @Override
    public CheckSecretResp checkAvailable(CheckSecretReq req) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // Logging comes before validate, so the request and caller are logged whatever validate
        // then does.
        log.info("checkAvailable with req={},corpId={},bizId={},userId={}", req, userInfo.getCorpId(), userInfo.getBizId(), userInfo.getId());
        req.validate();

        // The corp ID comes from the login context rather than from req; req contributes only the
        // module number here.
        return checkByModule(userInfo.getCorpId(), req.getModule());
    }

    // Modules: 1 third-party app, 2 self-built app, 3 contacts, 4 external contacts,
    // 5 member range consistency, 6 chat archive; unknown modules yield null
    private CheckSecretResp checkByModule(String corpId, int module) {
        switch (module) {
            case 1:
                List<CorpSuiteToken> corpSuiteTokenList = corpSuiteTokenMapper.queryByCorpId(corpId);
                // An empty or null list is reported as NOT_CONFIG before any row's error fields
                // are inspected.
                if (CollectionUtils.isEmpty(corpSuiteTokenList)) {
                    return new CheckSecretResp(false, "没有授权第三方应用", CheckSecretResp.NotAvailableType.NOT_CONFIG, module);
                }
                // A row counts as failed when errCode is set and non-zero, or when errBizMsg is
                // non-blank. Because && binds tighter than ||, errCode=null with errBizMsg="x"
                // fails, while errCode=0 with a blank errBizMsg passes.
                List<CorpSuiteToken> subList = corpSuiteTokenList.stream()
                                                                 .filter(
                                                                         a -> a.getErrCode() != null && a.getErrCode() != 0 || StringUtils.isNotBlank(
                                                                                 a.getErrBizMsg()))
                                                                 .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(subList)) {
                    // Only the first failing row, in mapper order, is reported; errBizMsg is
                    // preferred and errMsg is the fallback.
                    CorpSuiteToken suiteToken = subList.get(0);
                    String errMessage =
                            StringUtils.isNotBlank(suiteToken.getErrBizMsg()) ? suiteToken.getErrBizMsg() : suiteToken.getErrMsg();
                    return new CheckSecretResp(false, errMessage, CheckSecretResp.NotAvailableType.CONFIG_ERROR, module);
                }

                WeworkCorp weworkCorp = weworkCorpMapper.getByCorpId(corpId);
                // A missing corp row throws IllegalArgumentException instead of returning a
                // response, which also aborts checkAllAvailable.
                Preconditions.checkArgument(weworkCorp != null, "weworkCorp不存在，业务异常");
                // Only an isAuth of 0 is treated as withdrawn; any other value lets module 1 pass.
                if (weworkCorp.getIsAuth() == 0) {
                    String errMessage = "第三方应用取消授权";
                    return new CheckSecretResp(false, errMessage, CheckSecretResp.NotAvailableType.NOT_CONFIG, module);
                }
                break;
            case 2:
                // Modules 2, 3, 4 and 6 share one pattern. A single record per corp is read, null
                // means NOT_CONFIG, and the same errCode/errBizMsg test as module 1 means
                // CONFIG_ERROR.
                CorpAgentToken corpAgentToken = corpAgentTokenMapper.queryByCorpId(corpId);
                if (corpAgentToken == null) {
                    return new CheckSecretResp(false, "没有授权自建应用", CheckSecretResp.NotAvailableType.NOT_CONFIG, module);
                }
                if (corpAgentToken.getErrCode() != null && corpAgentToken.getErrCode() != 0 || StringUtils.isNotBlank(
                        corpAgentToken.getErrBizMsg())) {
                    String errMessage = StringUtils.isNotBlank(corpAgentToken.getErrBizMsg()) ? corpAgentToken.getErrBizMsg() : corpAgentToken.getErrMsg();
                    return new CheckSecretResp(false, errMessage, CheckSecretResp.NotAvailableType.CONFIG_ERROR, module);
                }
                break;
            case 3:
                CorpContactToken corpContactToken = corpContactTokenMapper.queryByCorpId(corpId);
                if (Objects.isNull(corpContactToken)) {
                    return new CheckSecretResp(false, "没有授权通讯录", CheckSecretResp.NotAvailableType.NOT_CONFIG, module);
                }
                if (corpContactToken.getErrCode() != null && corpContactToken.getErrCode() != 0 || StringUtils.isNotBlank(
                        corpContactToken.getErrBizMsg())) {
                    String errMessage = StringUtils.isNotBlank(corpContactToken.getErrBizMsg()) ? corpContactToken.getErrBizMsg() : corpContactToken.getErrMsg();
                    return new CheckSecretResp(false, errMessage, CheckSecretResp.NotAvailableType.CONFIG_ERROR, module);
                }
                break;
            case 4:
                CorpExternalContactToken corpExternalContactToken = corpExternalContactTokenMapper.queryByCorpId(corpId);
                if (Objects.isNull(corpExternalContactToken)) {
                    return new CheckSecretResp(false, "没有授权客户联系人", CheckSecretResp.NotAvailableType.NOT_CONFIG, module);
                }
                if (corpExternalContactToken.getErrCode() != null && corpExternalContactToken.getErrCode() != 0 || StringUtils.isNotBlank(
                        corpExternalContactToken.getErrBizMsg())) {
                    String errMessage = StringUtils.isNotBlank(corpExternalContactToken.getErrBizMsg()) ? corpExternalContactToken.getErrBizMsg() : corpExternalContactToken.getErrMsg();
                    return new CheckSecretResp(false, errMessage, CheckSecretResp.NotAvailableType.CONFIG_ERROR, module);
                }
                break;
            case 5:
                // Returns directly because the member check builds its own response, skipping the
                // shared success return below.
                return checkUserList(corpId, module);
            case 6:
                WeworkChatSecret weworkChatSecret = weworkChatSecretMapper.queryByCorpId(corpId);
                if (Objects.isNull(weworkChatSecret)) {
                    return new CheckSecretResp(false, "没有授权会话存档", CheckSecretResp.NotAvailableType.NOT_CONFIG, module);
                }
                if (weworkChatSecret.getErrCode() != null && weworkChatSecret.getErrCode() != 0 || StringUtils.isNotBlank(
                        weworkChatSecret.getErrBizMsg())) {
                    String errMessage = StringUtils.isNotBlank(weworkChatSecret.getErrBizMsg()) ? weworkChatSecret.getErrBizMsg() : weworkChatSecret.getErrMsg();
                    return new CheckSecretResp(false, errMessage, CheckSecretResp.NotAvailableType.CONFIG_ERROR, module);
                }
                break;
            default:
                // Null rather than an error response, and checkAvailable passes this null to its
                // caller. checkAllAvailable never reaches here because it only passes 1 to 6.
                return null;
        }
        // Reached only through a break, after all of a module's checks passed; the type stays null
        // for available results.
        return new CheckSecretResp(true, "", null, module);
    }

    // Self-built and third-party apps must be authorized for the same, non-empty set of members
    private CheckSecretResp checkUserList(String corpId, Integer module) {
        List<WeworkUser> list = weworkUserMapper.queryByCorpId(corpId);

        // Flags are compared with 1, so any other value leaves the user out of that side's list.
        List<String> agentWeworkUserIdList = list.stream().filter(a -> a.getIsAgentAuth() == 1)
                .map(WeworkUser::getWeworkUserId).collect(Collectors.toList());
        List<String> suiteWeworkUserIdList = list.stream().filter(a -> a.getIsSuiteAuth() == 1)
                .map(WeworkUser::getWeworkUserId).collect(Collectors.toList());

        // subtract keeps cardinality: agent [u1,u2] minus suite [u1] gives [u2], and agent [u1,u1]
        // minus suite [u1] gives [u1]. Duplicate IDs on one side therefore also count as a
        // mismatch.
        Collection<String> result1 = CollectionUtils.subtract(agentWeworkUserIdList, suiteWeworkUserIdList);
        Collection<String> result2 = CollectionUtils.subtract(suiteWeworkUserIdList, agentWeworkUserIdList);

        // An empty agent side fails even when the suite side is also empty, so identical but empty
        // ranges are still an error.
        if (CollectionUtils.isEmpty(agentWeworkUserIdList) || CollectionUtils.isNotEmpty(result1) || CollectionUtils.isNotEmpty(result2)) {

            return new CheckSecretResp(false, "自建应用与第三方应用授权成员范围不一致", CheckSecretResp.NotAvailableType.USERLIST_ERROR, module);
        }


        return new CheckSecretResp(true, "", null, module);
    }

    @Override
    public List<CheckSecretResp> checkAllAvailable() {
        // Unlike checkAvailable there is no request to validate; only the corp from the login
        // context drives the checks.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("checkAvailable with corpId={},bizId={},userId={}", userInfo.getCorpId(), userInfo.getBizId(), userInfo.getId());
        List<CheckSecretResp> resultList = Lists.newArrayList();
        // Indices match module numbers, so resultList.get(k) holds module k+1. A module that
        // throws, such as module 1 with no corp row, aborts the whole call.
        for (int i = 1; i <= 6; i++) {
            CheckSecretResp item = checkByModule(userInfo.getCorpId(), i);
            resultList.add(item);
        }
        return resultList;
    }
}
