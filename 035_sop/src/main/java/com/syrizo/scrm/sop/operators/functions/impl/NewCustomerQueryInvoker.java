/*
 * New customer query operator: parses JSON settings that choose enterprise new customers, newly
 * bound leads, or both, each with its own time range. invoke folds the two flags into one customer
 * type code and sends it, with the business, the context's user ids and the ranges, to the
 * customer center as an asynchronous query whose id is returned.
 */
package com.syrizo.scrm.sop.operators.functions.impl;

import cn.mirevo.customer.center.dto.req.operator.NewCustomerQueryReq;
import cn.mirevo.customer.center.service.CcOperatorService;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.dal.marketing.mapper.SopUserMapper;
import com.syrizo.scrm.sop.dto.OperatorCommonDto;
import com.syrizo.scrm.sop.dto.req.SopNewCustomerParseDto;
import com.syrizo.scrm.sop.enums.ConditionTypeEnum;
import com.syrizo.scrm.sop.operators.functions.AbstractOperatorInvoker;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 新客查询算子执行器(企业新客/新绑定线索)
 */
@Service
public class NewCustomerQueryInvoker extends AbstractOperatorInvoker<SopNewCustomerParseDto> {

    private static final Logger log = LoggerFactory.getLogger(NewCustomerQueryInvoker.class);

    @Autowired
    private SopUserMapper sopUserMapper;

    @Autowired
    private CcOperatorService ccOperatorService;


    @Override
    public String invoke(OperatorCommonDto commonDto, SopNewCustomerParseDto condition) {
        log.info("new customer query invoker op commonDto:{}, conditionDto: {}", commonDto, condition);
        if (condition == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "sopCondition 为空");
        }
        // 企业新客和新绑定线索不能都不传
        if (condition.getQyNewCustomer() == null && condition.getNewLeads() == null) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "查询类型不能都为空");
        }
        // A missing flag is read as 0 so the integer comparisons below cannot hit a null.
        if (condition.getQyNewCustomer() == null) {
            condition.setQyNewCustomer(0);
        }
        if (condition.getNewLeads() == null) {
            condition.setNewLeads(0);
        }
        NewCustomerQueryReq req = new NewCustomerQueryReq();
        req.setBizId(commonDto.getBizId());
        req.setUserIds(commonDto.getUserIds());
        // 客户类型，0：都不查询；1：只查询企业新客；2：只查询新绑定线索；3：企业新客和新绑定线索都查询
        int customerType = 0;
        // The time ranges are passed through unchanged, even for a query type that is not
        // selected.
        req.setAddFriendStart(condition.getAddFriendStart());
        req.setAddFriendEnd(condition.getAddFriendEnd());
        req.setBindStart(condition.getBindStart());
        req.setBindEnd(condition.getBindEnd());
        // Only a value of exactly 1 selects a kind. Example: qy 1 and leads 0 give 1, qy 0 and
        // leads 1 give 2, and both 1 give 3.
        if (condition.getQyNewCustomer() == 1) {
            customerType = 1;
        }
        if (condition.getNewLeads() == 1) {
            customerType = 2;
        }
        if (condition.getQyNewCustomer() == 1 && condition.getNewLeads() == 1) {
            customerType = 3;
        }
        req.setCustomerType(customerType);
        return ccOperatorService.newCustomerAsync(req);
    }


    @Override
    public ConditionTypeEnum getConditionType() {
        return ConditionTypeEnum.NEW_CUSTOMER;
    }

    @Override
    public SopNewCustomerParseDto getParam(String param) {
        try {
            return JacksonUtil.str2Obj(param, SopNewCustomerParseDto.class);
        } catch (IOException e) {
            log.error("parse json with error", e);
            return null;
        }
    }

    @Override
    public void validate(SopNewCustomerParseDto dto) {
        Preconditions.checkArgument(dto != null, "条件内容不能为空");
        // 验证是否为企业新客参数
        Preconditions.checkArgument(dto.getQyNewCustomer() != null, "是否企业新客不能为空");
        Preconditions.checkArgument(dto.getAddFriendStart() != null, "企业新客添加好友的时间范围不能为空");
        Preconditions.checkArgument(dto.getAddFriendEnd() != null, "企业新客添加好友的时间范围不能为空");
        // 验证是否为新绑定线索参数
        Preconditions.checkArgument(dto.getNewLeads() != null, "是否是新绑定线索不能为空");
        Preconditions.checkArgument(dto.getBindStart() != null, "线索绑定的时间范围不能为空");
        Preconditions.checkArgument(dto.getBindEnd() != null, "线索绑定的时间范围不能为空");
    }

}
