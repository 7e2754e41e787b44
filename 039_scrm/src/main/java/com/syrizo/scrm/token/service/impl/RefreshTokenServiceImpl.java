/*
 * Keeps per-corp access tokens fresh in several credential tables. It calls AccessTokenApi with
 * each row's corpId and secret and writes back the token and its expiry. Each refreshX method
 * loads rows and hands each one to a private freshX. That method skips rows that have a blank
 * secret plus a recorded error. Otherwise it calls a public getX, which fetches the token or
 * records the failure and returns null, and then a public freshXAccessToken, which stores a
 * non-null result. Agent, contact and external contact refreshes cover only authorized corps; chat
 * and mini program refreshes take every row.
 */
package com.syrizo.scrm.token.service.impl;

import cn.mirevo.wework.sdk.api.AccessTokenApi;
import cn.mirevo.wework.sdk.entity.AccessToken;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.syrizo.scrm.dal.accesstoken.entity.CorpAgentToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpContactToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpExternalContactToken;
import com.syrizo.scrm.dal.accesstoken.entity.CorpMiniProgramToken;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpAgentTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpExternalContactTokenMapper;
import com.syrizo.scrm.dal.accesstoken.mapper.CorpMiniProgramTokenMapper;
import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkChatSecret;
import com.syrizo.scrm.dal.chat.mapper.WeworkChatSecretMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.token.service.RefreshTokenService;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RefreshTokenServiceImpl implements RefreshTokenService {

    private static final Logger log = LoggerFactory.getLogger(RefreshTokenServiceImpl.class);

    /**
     * The only remote dependency in this class. Every getX method calls getAccessToken(corpId,
     * secret) on it and turns a failed call into stored error state and a null return, instead of
     * throwing.
     */
    @Autowired
    private AccessTokenApi accessTokenApi;
    @Autowired
    private WeworkChatSecretMapper weworkChatSecretMapper;
    @Autowired
    private CorpContactTokenMapper corpContactTokenMapper;
    @Autowired
    private CorpExternalContactTokenMapper corpExternalContactTokenMapper;
    @Autowired
    private CorpAgentTokenMapper corpAgentTokenMapper;
    @Autowired
    private AgentTokenMapper agentTokenMapper;

    /**
     * Supplies the authorized corp ids that limit the agent, contact and external contact
     * refreshes. The chat and mini program refreshes do not consult it.
     */
    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Autowired
    private CorpMiniProgramTokenMapper corpMiniProgramTokenMapper;

    /**
     * Refreshes corp_agent_token rows for authorized corps only. It returns early when there are
     * no authorized corps, so queryByCorpIds is never handed an empty list. It also returns early
     * when none of those corps has a row. Rows are processed one at a time, and a failed token
     * fetch for one corp is caught inside getAgentToken.
     */
    @Override
    public void refreshAgentToken() {
        // 先查询所有已授权企业
        List<String> corpIds = weworkCorpMapper.selectAllAuthedCorpIds();
        if (CollectionUtils.isEmpty(corpIds)) {
            return;
        }

        List<CorpAgentToken> tokenList = corpAgentTokenMapper.queryByCorpIds(corpIds);
        if (CollectionUtils.isEmpty(tokenList)) {
            return;
        }

        log.info("refresh corp_agent_token, size={}", tokenList.size());
        for (CorpAgentToken agentToken : tokenList) {
            freshAgentToken(agentToken);
        }
    }

    /**
     * Skips a row only when its secret is blank and an error message is already stored. A blank
     * secret with no error still goes through getAgentToken, which records a "secret not set"
     * message, so the next run skips that row. A row that has a secret is retried on every run,
     * even if it carries an error.
     */
    private void freshAgentToken(CorpAgentToken corpAgentToken) {
        String corpSecret = corpAgentToken.getSecret();
        String corpId = corpAgentToken.getCorpId();
        if (StringUtils.isBlank(corpAgentToken.getSecret()) && StringUtils.isNotBlank(corpAgentToken.getErrBizMsg())) {
            // 如果是空token并且有错误异常的企业应用，忽略
            return;
        }
        AccessToken accessToken = getAgentToken(corpSecret, corpId);
        freshCorpAgentAccessToken(corpId, accessToken);
    }

    /**
     * Persists a fetched agent token. A null token, which every failure path of getAgentToken
     * returns, leaves the row untouched. The row is looked up again by corpId, so the id written
     * comes from that lookup rather than from the row the caller iterated.
     */
    @Override
    public void freshCorpAgentAccessToken(String corpId, AccessToken accessToken) {
        if (accessToken == null) {
            return;
        }

        // 查询
        CorpAgentToken agentToken = corpAgentTokenMapper.queryByCorpId(corpId);
        String token = accessToken.getAccessToken();
        Date now = new Date();
        Long expires = accessToken.getExpires();
        // The expiry is computed from the seconds in the response. With expires = 7200, expireTime
        // = now + 7,200,000 ms, two hours after this call.
        Date expireTime = new Date(now.getTime() + expires * 1000);

        // Writes by primary key. The trailing null, 0, null, null arguments are the same in every
        // successful token update in this class.
        corpAgentTokenMapper.updateAccessToken(agentToken.getId(),
                token,
                expireTime,
                now,
                null, 0, null, null);
    }

    /**
     * Same persistence step as freshCorpAgentAccessToken, but against the AgentTokenMapper table.
     * Nothing in this class calls it; no refresh loop here reaches it.
     */
    @Override
    public void freshAgent2AccessToken(String corpId, AccessToken accessToken) {
        if (accessToken == null) {
            return;
        }

        AgentToken agentToken = agentTokenMapper.queryByCorpId(corpId);
        String token = accessToken.getAccessToken();
        Date now = new Date();
        Long expires = accessToken.getExpires();
        Date expireTime = new Date(now.getTime() + expires * 1000);

        agentTokenMapper.updateAccessToken(agentToken.getId(),
                token,
                expireTime,
                now,
                null, 0, null, null);
    }

    /**
     * Fetches an agent token. Failures of the remote call are caught here: each outcome either
     * returns the token or returns null, after recording the reason on the corp_agent_token rows
     * for corpId where it applies. A blank secret is recorded without any remote call.
     */
    @Override
    public AccessToken getAgentToken(String corpSecret, String corpId) {
        Date now = new Date();
        if (StringUtils.isBlank(corpSecret)) {
            corpAgentTokenMapper.updateErrBizMsg(corpId, "未设置secret", now, now);
            return null;
        }

        AccessToken accessToken = null;
        try {
            log.info("getAgentToken with corpId={}", corpId);
            accessToken = accessTokenApi.getAccessToken(corpId, corpSecret);
            return accessToken;
        } catch (WeworkException e) {
            log.error("{}, corpId={}", e.getMessage(), corpId);
            // Codes that isWXServerUnavailable treats as transient are only logged and leave the
            // row unchanged. No error is stored, so the next run simply retries.
            if (isWXServerUnavailable(e.getErrorCode())) {
                // 忽略，不打印堆栈
                log.info("server not available,corpId={},accessToken={}", corpId, accessToken);
                return null;
            }

            // Any other API error, including one whose code is null, stores its code and message
            // on the row via updateWhenWxError.
            corpAgentTokenMapper.updateWhenWxError(corpId, e.getErrorCode(), e.getErrorMsg(), now, now);
            return null;
        } catch (Exception e) {
            log.error("get AgentToken with error,corpId={}", corpId, e);
            // Non-API failures store a shortened message. abbreviate keeps a message of 32
            // characters or fewer as it is, and cuts a 50-character one to its first 29 characters
            // plus "...", 32 in total. A null message stays null.
            String errBizMessage = StringUtils.abbreviate(e.getMessage(), 32);

            corpAgentTokenMapper.updateErrBizMsg(corpId, errBizMessage, now, now);
            return null;
        }
    }

    /**
     * Mirror of getAgentToken that records blank secrets and errors through AgentTokenMapper
     * instead of CorpAgentTokenMapper. Like freshAgent2AccessToken, nothing in this class calls
     * it.
     */
    @Override
    public AccessToken getAgent2Token(String corpSecret, String corpId) {
        Date now = new Date();
        if (StringUtils.isBlank(corpSecret)) {
            agentTokenMapper.updateErrBizMsg(corpId, "未设置secret", now, now);
            return null;
        }

        AccessToken accessToken = null;
        try {
            log.info("getAgentToken with corpId={}", corpId);
            accessToken = accessTokenApi.getAccessToken(corpId, corpSecret);
            return accessToken;
        } catch (WeworkException e) {
            log.error("{}, corpId={}", e.getMessage(), corpId);
            if (isWXServerUnavailable(e.getErrorCode())) {
                // 忽略，不打印堆栈
                log.info("server not available,corpId={},accessToken={}", corpId, accessToken);
                return null;
            }

            agentTokenMapper.updateWhenWxError(corpId, e.getErrorCode(), e.getErrorMsg(), now, now);
            return null;
        } catch (Exception e) {
            log.error("get AgentToken with error,corpId={}", corpId, e);
            String errBizMessage = StringUtils.abbreviate(e.getMessage(), 32);

            agentTokenMapper.updateErrBizMsg(corpId, errBizMessage, now, now);
            return null;
        }
    }

    /**
     * Decides which API error codes count as transient: only -1 and 6000 return true. A null code
     * returns false before any unboxing, so such an error is recorded like any other rather than
     * ignored.
     */
    private boolean isWXServerUnavailable(Integer code) {
        if (code == null) {
            return false;
        }
        return code == -1 || code == 6000;
    }

    /**
     * Refreshes every weworkChatSecret row, with no filter on authorized corps. Each row goes
     * through freshChatSecret, then getChatAccessToken, then freshChatAccessToken.
     */
    @Override
    public void refreshChatToken() {
        List<WeworkChatSecret> chatSecrets = weworkChatSecretMapper.queryAll();
        if (CollectionUtils.isEmpty(chatSecrets)) {
            return;
        }

        log.info("refresh chat_token, size={}", chatSecrets.size());
        for (WeworkChatSecret chatSecret : chatSecrets) {
            freshChatSecret(chatSecret);
        }
    }

    /**
     * Uses the same skip rule as freshAgentToken: only a blank secret together with a stored error
     * message skips the row.
     */
    private void freshChatSecret(WeworkChatSecret weworkChatSecret) {
        String corpSecret = weworkChatSecret.getSecret();
        String corpId = weworkChatSecret.getCorpId();
        if (StringUtils.isBlank(weworkChatSecret.getSecret()) && StringUtils.isNotBlank(weworkChatSecret.getErrBizMsg())) {
            // 如果是空token并且有错误异常的企业应用，忽略
            return;
        }
        AccessToken accessToken = getChatAccessToken(corpSecret, corpId);
        freshChatAccessToken(corpId, accessToken);
    }

    /**
     * Stores a fetched chat token on the row found by corpId, with an expiry of now + expires
     * seconds. A null token returns before the database is read.
     */
    @Override
    public void freshChatAccessToken(String corpId, AccessToken accessToken) {
        if (accessToken == null) {
            return;
        }

        // 查询
        WeworkChatSecret chatSecret = weworkChatSecretMapper.queryByCorpId(corpId);

        String token = accessToken.getAccessToken();
        Date now = new Date();
        Long expires = accessToken.getExpires();
        Date expireTime = new Date(now.getTime() + expires * 1000);
        weworkChatSecretMapper.updateAccessToken(chatSecret.getId(),
                token,
                expireTime,
                now,
                null, 0, null, null);
    }

    /**
     * Fetches with the chat secret. A blank secret, a non-transient API error or any other failure
     * is recorded on the weworkChatSecret rows for corpId, and each of those cases returns null.
     */
    @Override
    public AccessToken getChatAccessToken(String chatSecret, String corpId) {
        Date now = new Date();
        if (StringUtils.isBlank(chatSecret)) {
            weworkChatSecretMapper.updateErrBizMsg(corpId, "未设置secret", now, now);
            return null;
        }

        AccessToken accessToken = null;
        try {
            log.info("getChatAccessToken with corpId={}", corpId);
            accessToken = accessTokenApi.getAccessToken(corpId, chatSecret);
            return accessToken;
        } catch (WeworkException e) {
            log.error("{}, corpId={}", e.getMessage(), corpId);
            if (isWXServerUnavailable(e.getErrorCode())) {
                // 忽略，不打印堆栈
                log.info("server not available,corpId={},accessToken={}", corpId, accessToken);
                return null;
            }

            weworkChatSecretMapper.updateWhenWxError(corpId, e.getErrorCode(), e.getErrorMsg(), now, now);
            return null;
        } catch (Exception e) {
            log.error("get chatToken with error,corpId={}", corpId, e);
            String errBizMessage = StringUtils.abbreviate(e.getMessage(), 32);

            weworkChatSecretMapper.updateErrBizMsg(corpId, errBizMessage, now, now);
            return null;
        }
    }

    /**
     * Refreshes corp_contact_token rows of authorized corps, following the same steps as
     * refreshAgentToken. It returns early on an empty corp list or an empty row list.
     */
    @Override
    public void refreshContactToken() {
        // 先查询所有已授权企业
        List<String> corpIds = weworkCorpMapper.selectAllAuthedCorpIds();
        if (CollectionUtils.isEmpty(corpIds)) {
            return;
        }

        List<CorpContactToken> corpContactTokenList = corpContactTokenMapper.queryByCorpIds(corpIds);
        if (CollectionUtils.isEmpty(corpContactTokenList)) {
            return;
        }

        log.info("refresh corp_contact_token, size={}", corpContactTokenList.size());
        for (CorpContactToken corpContactToken : corpContactTokenList) {
            freshContactToken(corpContactToken);
        }
    }

    /**
     * Refreshes all mini program token rows from queryList. It does not apply the authorized-corp
     * filter used by the agent and contact refreshes.
     */
    @Override
    public void refreshMiniProgramToken() {
        List<CorpMiniProgramToken> corpMiniProgramTokenList = corpMiniProgramTokenMapper.queryList();
        if (CollectionUtils.isEmpty(corpMiniProgramTokenList)) {
            return;
        }
        log.info("refresh corp_mini_program, size={}", corpMiniProgramTokenList.size());
        for (CorpMiniProgramToken miniProgramToken : corpMiniProgramTokenList) {
            freshMiniProgramToken(miniProgramToken);
        }
    }

    /**
     * Applies the shared skip rule, then fetches and stores the mini program token. On failure
     * getMiniProgramAccessToken returns null, so freshMiniProgramAccessToken writes nothing.
     */
    private void freshMiniProgramToken(CorpMiniProgramToken corpMiniProgramToken) {
        String corpSecret = corpMiniProgramToken.getSecret();
        String corpId = corpMiniProgramToken.getCorpId();
        if (StringUtils.isBlank(corpMiniProgramToken.getSecret()) && StringUtils.isNotBlank(corpMiniProgramToken.getErrBizMsg())) {
            // 如果是空token并且有错误异常的企业应用，忽略
            return;
        }
        AccessToken accessToken = getMiniProgramAccessToken(corpSecret, corpId);
        freshMiniProgramAccessToken(corpId, accessToken);
    }

    /**
     * Contact counterpart of freshAgentToken. It skips only rows with a blank secret and an
     * existing error; otherwise it fetches the token and then stores it.
     */
    private void freshContactToken(CorpContactToken contactToken) {
        String corpSecret = contactToken.getSecret();
        String corpId = contactToken.getCorpId();
        if (StringUtils.isBlank(contactToken.getSecret()) && StringUtils.isNotBlank(contactToken.getErrBizMsg())) {
            // 如果是空token并且有错误异常的企业应用，忽略
            return;
        }
        AccessToken accessToken = getContactAccessToken(corpSecret, corpId);
        freshContactAccessToken(corpId, accessToken);
    }

    /**
     * Stores a contact token. With expires = 7200, the stored expiry lands 7,200,000 ms after now.
     * A null input returns before the database is read.
     */
    @Override
    public void freshContactAccessToken(String corpId, AccessToken accessToken) {
        if (accessToken == null) {
            return;
        }

        // 查询
        CorpContactToken contactToken = corpContactTokenMapper.queryByCorpId(corpId);

        String token = accessToken.getAccessToken();
        Date now = new Date();
        Long expires = accessToken.getExpires();
        Date expireTime = new Date(now.getTime() + expires * 1000);
        corpContactTokenMapper.updateAccessToken(contactToken.getId(),
                token,
                expireTime,
                now,
                null, 0, null, null);
    }

    /**
     * Stores a mini program token on the row found by corpId. It uses the same expiry arithmetic
     * and fixed trailing update arguments as the other tables.
     */
    @Override
    public void freshMiniProgramAccessToken(String corpId, AccessToken accessToken) {
        if (accessToken == null) {
            return;
        }

        // 查询
        CorpMiniProgramToken miniProgramToken = corpMiniProgramTokenMapper.queryByCorpId(corpId);

        String token = accessToken.getAccessToken();
        Date now = new Date();
        Long expires = accessToken.getExpires();
        Date expireTime = new Date(now.getTime() + expires * 1000);
        corpMiniProgramTokenMapper.updateAccessToken(miniProgramToken.getId(),
                token,
                expireTime,
                now,
                null, 0, null, null);
    }

    /**
     * Contact-token fetch. A blank secret, a non-transient API error or any other exception is
     * written to corp_contact_token for corpId, and null is returned. The transient codes -1 and
     * 6000 return null without writing anything.
     */
    @Override
    public AccessToken getContactAccessToken(String corpSecret, String corpId) {
        Date now = new Date();
        if (StringUtils.isBlank(corpSecret)) {
            corpContactTokenMapper.updateErrBizMsg(corpId, "未设置secret", now, now);
            return null;
        }

        AccessToken accessToken = null;
        try {
            log.info("getContactAccessToken with corpId={}", corpId);
            accessToken = accessTokenApi.getAccessToken(corpId, corpSecret);
            return accessToken;
        } catch (WeworkException e) {
            log.error("{}, corpId={}", e.getMessage(), corpId);
            if (isWXServerUnavailable(e.getErrorCode())) {
                // 忽略，不打印堆栈
                log.info("server not available,corpId={},accessToken={}", corpId, accessToken);
                return null;
            }

            corpContactTokenMapper.updateWhenWxError(corpId, e.getErrorCode(), e.getErrorMsg(), now, now);
            return null;
        } catch (Exception e) {
            log.error("get contactToken with error,corpId={}", corpId, e);
            String errBizMessage = StringUtils.abbreviate(e.getMessage(), 32);

            corpContactTokenMapper.updateErrBizMsg(corpId, errBizMessage, now, now);
            return null;
        }
    }

    /**
     * Mini program fetch with the same outcomes as getContactAccessToken. Failures are written to
     * the mini program token table for corpId instead of the contact table.
     */
    @Override
    public AccessToken getMiniProgramAccessToken(String corpSecret, String corpId) {
        Date now = new Date();
        if (StringUtils.isBlank(corpSecret)) {
            corpMiniProgramTokenMapper.updateErrBizMsg(corpId, "未设置secret", now, now);
            return null;
        }

        AccessToken accessToken = null;
        try {
            log.info("getMiniProgramToken with corpId={}", corpId);
            accessToken = accessTokenApi.getAccessToken(corpId, corpSecret);
            return accessToken;
        } catch (WeworkException e) {
            log.error("{}, corpId={}", e.getMessage(), corpId);
            if (isWXServerUnavailable(e.getErrorCode())) {
                // 忽略，不打印堆栈
                log.info("server not available,corpId={},accessToken={}", corpId, accessToken);
                return null;
            }

            corpMiniProgramTokenMapper.updateWhenWxError(corpId, e.getErrorCode(), e.getErrorMsg(), now, now);
            return null;
        } catch (Exception e) {
            log.error("get contactToken with error,corpId={}", corpId, e);
            String errBizMessage = StringUtils.abbreviate(e.getMessage(), 32);

            corpMiniProgramTokenMapper.updateErrBizMsg(corpId, errBizMessage, now, now);
            return null;
        }
    }

    /**
     * Refreshes corp_external_contact_token rows of authorized corps. Like the agent and contact
     * refreshes, it stops early when either the corp list or the row list is empty.
     */
    @Override
    public void refreshExternalContactToken() {
        // 先查询所有已授权企业
        List<String> corpIds = weworkCorpMapper.selectAllAuthedCorpIds();
        if (CollectionUtils.isEmpty(corpIds)) {
            return;
        }

        List<CorpExternalContactToken> externalContactTokenList = corpExternalContactTokenMapper.queryByCorpIds(corpIds);
        if (CollectionUtils.isEmpty(externalContactTokenList)) {
            return;
        }

        log.info("refresh corp_external_contact_token, size={}", externalContactTokenList.size());
        for (CorpExternalContactToken corpExternalContactToken : externalContactTokenList) {
            freshExternalContactToken(corpExternalContactToken);
        }
    }


    /**
     * External contact counterpart of freshAgentToken. It uses the same skip rule and the same
     * fetch-then-store order.
     */
    private void freshExternalContactToken(CorpExternalContactToken externalContactToken) {
        String corpSecret = externalContactToken.getSecret();
        String corpId = externalContactToken.getCorpId();
        if (StringUtils.isBlank(externalContactToken.getSecret()) && StringUtils.isNotBlank(externalContactToken.getErrBizMsg())) {
            // 如果是空token并且有错误异常的企业应用，忽略
            return;
        }
        AccessToken accessToken = getExternalContactAccessToken(corpSecret, corpId);
        freshExternalContactAccessToken(corpId, accessToken);
    }

    /**
     * Persists an external contact token on the row looked up by corpId. A null token from a
     * failed fetch leaves the table unchanged.
     */
    @Override
    public void freshExternalContactAccessToken(String corpId, AccessToken accessToken) {
        if (accessToken == null) {
            return;
        }

        // 查询
        CorpExternalContactToken externalContactToken = corpExternalContactTokenMapper.queryByCorpId(corpId);

        String token = accessToken.getAccessToken();
        Date now = new Date();
        Long expires = accessToken.getExpires();
        Date expireTime = new Date(now.getTime() + expires * 1000);
        corpExternalContactTokenMapper.updateAccessToken(externalContactToken.getId(),
                token,
                expireTime,
                now,
                null, 0, null, null);
    }

    /**
     * Fetches the external contact token. Failures are recorded on corp_external_contact_token for
     * corpId, as in the other getX methods, and null is returned so that nothing is stored
     * afterwards.
     */
    @Override
    public AccessToken getExternalContactAccessToken(String corpSecret, String corpId) {
        Date now = new Date();
        if (StringUtils.isBlank(corpSecret)) {
            corpExternalContactTokenMapper.updateErrBizMsg(corpId, "未设置secret", now, now);
            return null;
        }

        AccessToken accessToken = null;
        try {
            log.info("getExternalAccessToken with corpId={}", corpId);
            accessToken = accessTokenApi.getAccessToken(corpId, corpSecret);
            return accessToken;
        } catch (WeworkException e) {
            log.error("{}, corpId={}", e.getMessage(), corpId);
            if (isWXServerUnavailable(e.getErrorCode())) {
                // 忽略，不打印堆栈
                log.info("server not available,corpId={},accessToken={}", corpId, accessToken);
                return null;
            }

            corpExternalContactTokenMapper.updateWhenWxError(corpId, e.getErrorCode(), e.getErrorMsg(), now, now);
            return null;
        } catch (Exception e) {
            log.error("get externalContactToken with error,corpId={}", corpId, e);
            String errBizMessage = StringUtils.abbreviate(e.getMessage(), 32);

            corpExternalContactTokenMapper.updateErrBizMsg(corpId, errBizMessage, now, now);
            return null;
        }
    }


}
