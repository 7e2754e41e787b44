/*
 * Customer tag operator: parses a JSON list of tags, groups the tag ids by their tag group, and
 * asks the customer center to start an asynchronous tag query over those groups for the business.
 * The returned id is passed back up, so the result can be fetched later.
 */
package com.syrizo.scrm.sop.operators.functions.impl;

import cn.mirevo.customer.center.dto.req.operator.CustomerTagQueryReq;
import cn.mirevo.customer.center.service.CcOperatorService;

import com.google.common.base.Preconditions;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.sop.dto.OperatorCommonDto;
import com.syrizo.scrm.sop.dto.req.SopTagParseDto;
import com.syrizo.scrm.sop.enums.ConditionTypeEnum;
import com.syrizo.scrm.sop.operators.functions.AbstractOperatorInvoker;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 客户标签执行器
 */
@Service
public class CustomerTagInvoker extends AbstractOperatorInvoker<List<SopTagParseDto>> {
    private static final Logger log = LoggerFactory.getLogger(CustomerTagInvoker.class);

    @Autowired
    private CcOperatorService ccOperatorService;

    @Override
    public ConditionTypeEnum getConditionType() {
        return ConditionTypeEnum.CUSTOMER_TAG;
    }

    @Override
    public List<SopTagParseDto> getParam(String param) {
        List<SopTagParseDto> list;
        try {
            list = JacksonUtil.str2List(param, SopTagParseDto.class);
        } catch (IOException e) {
            log.error("parse json with error", e);
            return null;
        }
        return list;
    }

    @Override
    public void validate(List<SopTagParseDto> list) {
        Preconditions.checkArgument(list != null && list.size() > 0, "标签不能为空");
        for (SopTagParseDto tagParseDto : list) {
            Preconditions.checkArgument(StringUtils.isNotEmpty(tagParseDto.getTagId()), "tagId不能为空");
            Preconditions.checkArgument(StringUtils.isNotEmpty(tagParseDto.getGroupId()), "groupId不能为空");
            Preconditions.checkArgument(StringUtils.isNotEmpty(tagParseDto.getName()), "tagName不能为空");
        }
    }

    @Override
    public String invoke(OperatorCommonDto commonDto, List<SopTagParseDto> list) {
        // Returns null without calling the customer center when there are no tags.
        if (CollectionUtils.isEmpty(list)) {
            log.warn("list is empty");
            return null;
        }
        CustomerTagQueryReq req = new CustomerTagQueryReq();
        req.setBizId(commonDto.getBizId());
        // Example: tags t1 and t2 in group g1 and t3 in g2 give [[t1, t2], [t3]]; group order is
        // not fixed, and a null group id makes groupingBy throw.
        Map<String, List<String>> groupId2List = list.stream().collect(Collectors.groupingBy(SopTagParseDto::getGroupId,
                Collectors.mapping(SopTagParseDto::getTagId, Collectors.toList())));
        req.setTagGroups(groupId2List.values().stream().collect(Collectors.toList()));
        // Passes the user-to-wework-number map from the shared context.
        req.setUserId2WeworkUserNumMap(commonDto.getUserId2UserNums());

        return ccOperatorService.customerTagAsync(req);
    }

}
