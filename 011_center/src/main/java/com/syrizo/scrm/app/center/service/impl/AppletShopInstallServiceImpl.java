/*
 * Seeds tree-shaped settings for one business the first time the app with the configured code is
 * bound. install builds category rows from a comma-separated property and area rows from a JSON
 * property, then saves them all in one batch insert. Area rows form two levels, and each child
 * points at its parent's generated number. update and uninstall only log the binding.
 */
package com.syrizo.scrm.app.center.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.common.dto.AreaDto;
import com.syrizo.scrm.common.enums.applet.AppletLevelConfigTypeEnum;
import com.syrizo.scrm.common.service.AppInstallService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.applet.entity.AppletLevelConfig;
import com.syrizo.scrm.dal.applet.mapper.AppletLevelConfigMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AppletShopInstallServiceImpl implements AppInstallService {

    private static final Logger log = LoggerFactory.getLogger(AppletShopInstallServiceImpl.class);

    @Value("${app.appletShop.appCode}")
    private String appCode;

    /**
     * Comma-separated category names; each name becomes one top-level category row, in the order
     * given.
     */
    @Value("${scrm.applet.categorySetting.default}")
    private String categorySettingDefault;

    /**
     * JSON array of areas, each with label, value, level and a children array, parsed into AreaDto
     * objects.
     */
    @Value("${scrm.applet.areaSetting.default}")
    private String areaSettingDefault;

    @Resource
    private IdGen idGen;


    @Resource
    private AppletLevelConfigMapper appletLevelConfigMapper;

    @Override
    public String getAppCode() {
        return appCode;
    }

    @Override
    public void install(AppBindings binding) {
        log.info("AppletShopInstallService, install, binding:{}", binding);
        Date now = new Date();
        Long bizId = binding.getBizId();
        //初始化新增才执行
        if (!binding.getCreateTime().equals(binding.getUpdateTime())) {
            return;
        }

        //初始化分类树
        String[] split = categorySettingDefault.split(",");
        List<AppletLevelConfig> addList = new ArrayList<>();
        for (int i = 0; i < split.length; i++) {
            String name = split[i];
            // Categories are roots with parent "0" and level "1", sorted from 1 upward, so "A,B"
            // gives A sort 1 and B sort 2.
            AppletLevelConfig config = buildAppletLevelConfig(idGen.getNum(), "0", now, bizId, name, "", "1", AppletLevelConfigTypeEnum.CATEGORY, i + 1);
            addList.add(config);
        }

        //初始化地区树
        List<AreaDto> areaDtos = JSONObject.parseArray(areaSettingDefault, AreaDto.class);
        for (int i = 0; i < areaDtos.size(); i++) {
            AreaDto areaDto = areaDtos.get(i);
            // The root's number is kept so that its children can reference it as their parent.
            String pNum = idGen.getNum();
            AppletLevelConfig config = buildAppletLevelConfig(pNum, "0", now, bizId, areaDto.getLabel(),areaDto.getValue(), areaDto.getLevel(), AppletLevelConfigTypeEnum.AREA, (i + 1));
            addList.add(config);

            List<AreaDto> children = areaDto.getChildren();
            // Child sort restarts at 1 under each root, and only two levels are read, so children
            // nested below a child in the JSON are not stored.
            for (int i1 = 0; i1 < children.size(); i1++) {
                AreaDto child = children.get(i1);
                AppletLevelConfig configChild = buildAppletLevelConfig(idGen.getNum(), pNum, now, bizId, child.getLabel(),child.getValue(), child.getLevel(), AppletLevelConfigTypeEnum.AREA, (i1 + 1));
                addList.add(configChild);
            }
        }
        // Skips the database call when neither setting produces any rows.
        if (CollectionUtils.isNotEmpty(addList)){
            appletLevelConfigMapper.batchInsert(addList);
        }
    }

    /**
     * Builds an unsaved row; createBy is fixed at -1 rather than a user id, and every row from one
     * install shares the same timestamp.
     */
    private AppletLevelConfig buildAppletLevelConfig(String num, String pNum, Date now, Long bizId, String name,String value, String level, AppletLevelConfigTypeEnum typeEnum, Integer sort) {
        AppletLevelConfig config = new AppletLevelConfig();
        config.setpNum(pNum);
        config.setNum(num);
        config.setBizId(bizId);
        config.setType(typeEnum.getType());
        config.setName(name);
        config.setValue(value);
        config.setCreateTime(now);
        config.setCreateBy(-1L);
        config.setSort(sort);
        config.setLevel(level);
        return config;
    }

    @Override
    public void update(AppBindings binding) {
        log.info("binding:{}", binding);
    }

    @Override
    public void uninstall(AppBindings binding) {
        log.info("binding:{}", binding);
    }
}
