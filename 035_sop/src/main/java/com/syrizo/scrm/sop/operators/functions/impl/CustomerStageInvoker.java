/*
 * Customer stage operator: parses a JSON list of stages, then asks the customer center to start an
 * asynchronous stage query for the business. The query covers the selected stage ids, the
 * business's first stage and the context's user-to-wework-number map, and the id returned by that
 * call is passed back up.
 */
package com.syrizo.scrm.sop.operators.functions.impl;

import cn.mirevo.customer.center.dto.req.operator.CustomerStageQueryReq;
import cn.mirevo.customer.center.service.CcOperatorService;

import com.google.common.base.Preconditions;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.sop.dto.OperatorCommonDto;
import com.syrizo.scrm.sop.dto.req.SopStageParseDto;
import com.syrizo.scrm.sop.enums.ConditionTypeEnum;
import com.syrizo.scrm.sop.operators.functions.AbstractOperatorInvoker;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 客户阶段执行器
 */
@Service
public class CustomerStageInvoker extends AbstractOperatorInvoker<List<SopStageParseDto>> {
    private static final Logger log = LoggerFactory.getLogger(CustomerStageInvoker.class);
    @Autowired
    private CcOperatorService ccOperatorService;
    @Autowired
    private CustomerStageMapper customerStageMapper;

    @Override
    public ConditionTypeEnum getConditionType() {
        return ConditionTypeEnum.CUSTOMER_STAGE;
    }

    @Override
    public List<SopStageParseDto> getParam(String param) {
        List<SopStageParseDto> list;
        try {
            list = JacksonUtil.str2List(param, SopStageParseDto.class);
        } catch (IOException e) {
            log.error("parse json with error", e);
            return null;
        }
        return list;
    }

    @Override
    public void validate(List<SopStageParseDto> list) {
        Preconditions.checkArgument(list != null && list.size() > 0, "阶段不能为空");
        for (SopStageParseDto stageParseDto : list) {
            Preconditions.checkArgument(StringUtils.isNotEmpty(stageParseDto.getId()), "stageId不能为空");
            Preconditions.checkArgument(StringUtils.isNotEmpty(stageParseDto.getName()), "stageName不能为空");
        }
    }

    @Override
    public String invoke(OperatorCommonDto commonDto, List<SopStageParseDto> list) {
        // Returns null without calling the customer center when there are no stages.
        if (CollectionUtils.isEmpty(list)) {
            log.warn("list is empty");
            return null;
        }
        CustomerStageQueryReq req = new CustomerStageQueryReq();
        req.setBizId(commonDto.getBizId());
        // Stage ids must be numeric strings, or Long.parseLong throws; repeated ids collapse
        // because a set is built.
        req.setStageIds(list.stream().map(stage -> Long.parseLong(stage.getId())).collect(Collectors.toSet()));
        // First stage id is 0 unless the business has a first stage on record.
        req.setFirstStageId(0L);
        CustomerStage firstStage = customerStageMapper.getFirstStageByBizId(commonDto.getBizId());
        if (firstStage != null) {
            req.setFirstStageId(firstStage.getId());
        }
        req.setUserIdWeworkUserNumMap(commonDto.getUserId2UserNums());
        // Returns the id handed back by the asynchronous customer center call.
        return ccOperatorService.customerStageAsync(req);
    }

}
