/*
 * Creates a user's default quick-reply group once. It looks for an existing group with the default
 * name for the corpId and userId, and inserts one only when none is found, so repeated calls leave
 * a single group. Missing inputs are logged and ignored rather than thrown.
 */
package com.syrizo.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.service.PersonQuickReplyCommonService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.quickreply.entity.PersonQuickReplyOrg;
import com.syrizo.scrm.dal.quickreply.mapper.PersonQuickReplyOrgMapper;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PersonQuickReplyCommonServiceImpl implements PersonQuickReplyCommonService {
    private static final Logger log = LoggerFactory.getLogger(PersonQuickReplyCommonServiceImpl.class);
    @Autowired
    private PersonQuickReplyOrgMapper personQuickReplyOrgMapper;
    @Autowired
    private IdGen idGen;

    @Override
    public void initDefaultPersonQuickReply(Long bizId, String corpId, Long userId) {
        log.info("initDefaultPersonQuickReply, bizId:{}, corpId:{}, userId:{}",bizId, corpId, userId);
        // 参数校验
        if (Objects.isNull(bizId) || StringUtils.isBlank(corpId) || Objects.isNull(userId)){
            log.error("initDefaultPersonQuickReply: input is null, biz:{}, corpId:{}, user:{}",bizId, corpId, userId);
            return;
        }
        // The existence check matches on this group name, not on the isDefault flag.
        String defaultGroupName ="默认分组";
        PersonQuickReplyOrg olgOrg = personQuickReplyOrgMapper.queryByGroupName(corpId, userId, defaultGroupName);
        if (Objects.nonNull(olgOrg)){
            // 已有默认分组
            return;
        }

        // 初始化默认的快捷回复分组
        PersonQuickReplyOrg org = new PersonQuickReplyOrg();
        // The new group gets a num from IdGen and order 0, with the user as both creator and
        // updater.
        org.setNum(idGen.getNum());
        org.setBizId(bizId);
        org.setCorpId(corpId);
        org.setUserId(userId);
        org.setGroupName(defaultGroupName);
        org.setOrder(NumberUtils.INTEGER_ZERO);
        org.setCreateBy(userId);
        org.setUpdateBy(userId);
        org.setCreateTime(new Date());
        org.setUpdateTime(new Date());
        org.setIsDeleted(NumberUtils.INTEGER_ZERO);
        // 是否默认分组，1:默认
        org.setIsDefault(NumberUtils.INTEGER_ONE);
        List<PersonQuickReplyOrg> list = Lists.newArrayList();
        list.add(org);
        // The single row is inserted through batchInsert as a one-element list.
        personQuickReplyOrgMapper.batchInsert(list);
    }
}
