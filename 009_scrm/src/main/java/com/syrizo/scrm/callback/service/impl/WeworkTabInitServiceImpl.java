package com.syrizo.scrm.callback.service.impl;

import com.syrizo.scrm.callback.service.WeworkTabInitService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.wework.entity.WeworkTabSetting;
import com.syrizo.scrm.dal.wework.mapper.WeworkTabSettingMapper;

import java.util.Date;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates the corp's system tabs in the order below; tabs that already exist are skipped.
 */
@Service
public class WeworkTabInitServiceImpl implements WeworkTabInitService {

    private static final Logger log = LoggerFactory.getLogger(WeworkTabInitServiceImpl.class);

    private static final String[] SYSTEM_TABS = new String[]{"客户详情", "待办事项", "快捷回复"};

    @Autowired
    private IdGen idGen;

    @Autowired
    private WeworkTabSettingMapper tabSettingMapper;

    @Override
    public void initSystemTab(Long bizId, String corpId) {
        for (int i = 0; i < SYSTEM_TABS.length; i++) {
            String tabName = SYSTEM_TABS[i];
            if (Objects.nonNull(tabSettingMapper.querySetting(corpId, tabName))) {
                log.info("initSystemTab tabName: {} is exit, corpId: {}", tabName, corpId);
                continue;
            }
            WeworkTabSetting setting = new WeworkTabSetting();
            setting.setNum(idGen.getNum());
            setting.setBizId(bizId);
            setting.setCorpId(corpId);
            setting.setTabName(tabName);
            setting.setTabSeq(i + 1);
            setting.setTabType(1);
            setting.setStatus(1);
            setting.setCreateBy(-1L);
            setting.setCreateTime(new Date());
            tabSettingMapper.insertSelective(setting);
            log.info("initSystemTab insert tabName: {}, corpId: {}", tabName, corpId);
        }
    }
}
