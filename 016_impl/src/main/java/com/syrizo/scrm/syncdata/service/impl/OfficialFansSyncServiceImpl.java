/*
 * Keeps local fan rows for official accounts. A subscribe resolves the account by app id and
 * inserts a fan row only when none exists for that app id and open id, copying the merchant and
 * corp ids from the account. An unsubscribe resolves the account by the event's to-user name and
 * only logs the open id, changing no row.
 */
package com.syrizo.scrm.syncdata.service.impl;

import cn.mirevo.scrm.weixin.sdk.entity.message.event.UnsubscribeEvent;

import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.dal.official.fans.entity.OfficialAccountFans;
import com.syrizo.scrm.dal.official.fans.mapper.OfficialAccountFansMapper;
import com.syrizo.scrm.syncdata.service.OfficialFansSyncService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OfficialFansSyncServiceImpl implements OfficialFansSyncService {
    private static final Logger log = LoggerFactory.getLogger(OfficialFansSyncServiceImpl.class);

    @Autowired
    private OfficialAccountMapper officialAccountMapper;

    @Autowired
    private OfficialAccountFansMapper officialAccountFansMapper;

    @Override
    public boolean onSubscribe(String appId, String openId, Long timestamp, String eventKey) {
        OfficialAccount account = officialAccountMapper.getByAppId(appId);
        // An unknown app id returns false and stores nothing.
        if (account == null) {
            log.warn("公众号不存在, appId={}", appId);
            return false;
        }
        OfficialAccountFans fans = officialAccountFansMapper.queryByAppIdOpenId(appId, openId);
        // An existing fan makes the call a no-op that still returns true, so repeated subscribes
        // add no duplicates; the timestamp and event key are only logged.
        if (fans == null) {
            fans = new OfficialAccountFans();
            fans.setBizId(account.getBizId());
            fans.setCorpId(account.getCorpId());
            fans.setAppId(appId);
            fans.setOpenId(openId);
            fans.setIsInBlacklist(0);
            officialAccountFansMapper.insertSelective(fans);
            log.info("新增粉丝, appId={}, openId={}, time={}, eventKey={}", appId, openId, timestamp, eventKey);
        }
        return true;
    }

    @Override
    public void onUnsubscribe(UnsubscribeEvent event) {
        // The account is found by its user name, taken from the event's ToUserName, not by app id.
        OfficialAccount account = officialAccountMapper.getByUserName(event.getToUserName());
        if (account == null) {
            log.warn("公众号不存在, userName={}", event.getToUserName());
            return;
        }
        log.info("粉丝取关, appId={}, openId={}", account.getAppId(), event.getFromUserName());
    }
}
