/*
 * Runs SOP conditions in two ways. conditionIdExecute loads a condition row, builds the shared
 * operator context from the SOP's users and their converted numbers, then passes the condition's
 * parameter to the invoker registered for its type. execConditionOp combines two earlier operator
 * results with the condition's OR, AND or NOT operator into a new result. Invokers are looked up
 * in a static map filled once at startup from every IOperatorInvoke bean, so init must run before
 * either method is used.
 */
package com.syrizo.scrm.sop.operators.functions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.dto.OperatorResultItemDto;
import com.syrizo.scrm.common.enums.ConditionOpEnum;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;
import com.syrizo.scrm.dal.marketing.entity.SopCondition;
import com.syrizo.scrm.dal.marketing.entity.SopUser;
import com.syrizo.scrm.dal.marketing.mapper.SopConditionMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopUserMapper;
import com.syrizo.scrm.sop.dto.OperatorCommonDto;
import com.syrizo.scrm.sop.dto.req.SopConditionParseDto;
import com.syrizo.scrm.sop.enums.ConditionTypeEnum;
import com.syrizo.scrm.sop.operators.convert.ConvertServiceImpl;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class OperatorInvokeService {

    private static final Logger log = LoggerFactory.getLogger(OperatorInvokeService.class);

    @Autowired
    private SopConditionMapper sopConditionMapper;

    @Autowired
    private SopUserMapper sopUserMapper;

    @Autowired
    private ConvertServiceImpl convertService;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Static and shared by every instance; it stays null until init has run.
     */
    private static Map<ConditionTypeEnum, IOperatorInvoke> invokeMap;

    @PostConstruct
    public void init() {
        // If two beans report the same condition type, whichever is put later wins, and the order
        // of the bean map decides which one that is.
        Map<String, IOperatorInvoke> invokeBeanMap = applicationContext.getBeansOfType(IOperatorInvoke.class);
        invokeMap = Maps.newHashMap();

        for (IOperatorInvoke value : invokeBeanMap.values()) {
            invokeMap.put(value.getConditionType(), value);
        }
    }

    /**
     * Returns the response id from the invoker, or null when the id is null, the condition is
     * missing or soft-deleted, or its content is not valid JSON.
     */
    public String conditionIdExecute(Long conditionId) {
        log.info("conditionIdExecute with conditionId={}", conditionId);
        if (Objects.isNull(conditionId)) {
            log.info("conditionId is null,exit", conditionId);
            return null;
        }
        SopCondition sopCondition = sopConditionMapper.selectByPrimaryKey(conditionId);
        // An isDeleted value of 1 marks a soft-deleted condition, which is treated the same as a
        // missing one.
        if (Objects.isNull(sopCondition) || Objects.equals(sopCondition.getIsDeleted(), Integer.valueOf(1))) {
            log.info("sopCondition is not exist, conditionId={}", conditionId);
            return null;
        }

        Long bizId = sopCondition.getBizId();
        Long sopId = sopCondition.getSopId();
        // The context covers every user attached to this SOP; an empty user list still goes on to
        // the invoker.
        List<SopUser> sopUsers = sopUserMapper.queryListBySopId(bizId, sopId);
        List<Long> userIds = sopUsers.stream().map(sopUser -> sopUser.getUserId()).collect(Collectors.toList());

        // Maps each user id to its wework user number, which the stage and tag invokers pass on to
        // the customer center.
        Map<Long, String> userId2UserNums = convertService.execConvert(bizId, userIds, OperatorResultMemberType.USER_ID, OperatorResultMemberType.WEWORK_USER_NUM);

        OperatorCommonDto commonDto = new OperatorCommonDto();
        commonDto.setBizId(bizId);
        commonDto.setUserIds(userIds);
        commonDto.setUserId2UserNums(userId2UserNums);

        // A type with no registered invoker, including one the enum cannot resolve, fails loudly
        // instead of returning null.
        IOperatorInvoke operatorInvoker = invokeMap.get(ConditionTypeEnum.get(sopCondition.getConditionType()));
        if (Objects.isNull(operatorInvoker)) {
            log.error("该算子类型暂不支持，conditionTime={}", sopCondition.getConditionType());
            throw new UnsupportedOperationException(sopCondition.getConditionType() + "该算子类型暂不支持");
        }
        SopConditionParseDto conditionParseDto = null;
        try {
            // The content is JSON whose param field holds the operator-specific settings.
            conditionParseDto = JacksonUtil.str2Obj(sopCondition.getConditionContent(), SopConditionParseDto.class);
        } catch (IOException e) {
            log.error("content parse error", e);
            return null;
        }

        // Without a param object the invoker would have nothing to parse, so this is rejected
        // here.
        Preconditions.checkArgument(Objects.nonNull(conditionParseDto.getParam()), "param can not be null");

        // The param is written back to a JSON string because doInvoke takes a string and each
        // invoker parses it into its own type.
        String responseId = operatorInvoker.doInvoke(commonDto, JacksonUtil.obj2Str(conditionParseDto.getParam()));
        return responseId;
    }

    /**
     * 根据条件进行过滤
     * @param requestId
     * @param left
     * @param right
     * @param conditionId
     * @return
     */
    public OperatorResult execConditionOp(String requestId,
                                          OperatorResult left,
                                          OperatorResult right,
                                          Long conditionId) {
        log.info("execConditionOp with left requestId={}, left={}, right={}, conditionId={}", requestId, left, right, conditionId);
        // Both inputs must be present and valid and describe the same customer type, or their
        // customer ids could not be combined.
        Preconditions.checkArgument(Objects.nonNull(left), "left is null");
        Preconditions.checkArgument(Objects.nonNull(right), "right is null");
        Preconditions.checkArgument(Objects.nonNull(conditionId), "conditionId is null");
        left.validate();
        right.validate();
        Preconditions.checkArgument(Objects.equals(left.getCustomerType(),
                right.getCustomerType()), "customerType not match,please check");
        SopCondition sopCondition = sopConditionMapper.selectByPrimaryKey(conditionId);
        if (Objects.isNull(sopCondition) || Objects.equals(sopCondition.getIsDeleted(), Integer.valueOf(1))) {
            log.info("sopCondition is not exist, conditionId={}", conditionId);
            return null;
        }
        // An unknown operator code returns null instead of an empty result.
        ConditionOpEnum op = ConditionOpEnum.getByOp(sopCondition.getConditionOp());
        if (Objects.isNull(op)) {
            log.error("op is not valid, conditionId={}", conditionId);
            return null;
        }

        //Result
        OperatorResult result = new OperatorResult();
        result.setRequestId(requestId);
        result.setCustomerType(left.getCustomerType());
        // Also carries over status, create time and bizId from left, so left is the base result.
        result.setMemberType(getMemberType(left, right));
        result.setStatus(left.getStatus());
        result.setCreateTime(left.getCreateTime());
        //与left的Id一致
        result.setBizId(left.getBizId());


        // Left's member ids win; right only fills customers with no non-blank id so far. Example:
        // left has c1 to m1 and right has c1 to m9 and c2 to m2, giving c1 to m1 and c2 to m2.
        Map<String, String> customerId2MemberId = Maps.newHashMap();
        for (OperatorResultItemDto dto : left.getList()) {
            if (StringUtils.isNotBlank(dto.getMemberId())) {
                customerId2MemberId.put(dto.getCustomerId(), dto.getMemberId());
            }
        }
        for (OperatorResultItemDto dto : right.getList()) {
            if (StringUtils.isNotBlank(dto.getMemberId())
                    && Objects.isNull(customerId2MemberId.get(dto.getCustomerId()))) {
                customerId2MemberId.put(dto.getCustomerId(), dto.getMemberId());
            }
        }

        // Stays empty if the operator is none of the three cases below.
        List<String> finalCustomerIds = Lists.newArrayList();
        List<String> leftCustomerIds = left.getList().stream().map(item -> item.getCustomerId()).collect(Collectors.toList());
        List<String> rightCustomerIds = right.getList().stream().map(item -> item.getCustomerId()).collect(Collectors.toList());

        // CollectionUtils counts repeats like a multiset. Example: left [a, b, b] and right [b, c]
        // give OR a, b, b, c; AND b; NOT a, b.
        switch (op) {
            case OR:
                finalCustomerIds = CollectionUtils.union(leftCustomerIds, rightCustomerIds).stream().collect(Collectors.toList());
                break;
            case AND:
                finalCustomerIds = CollectionUtils.intersection(leftCustomerIds, rightCustomerIds).stream().collect(Collectors.toList());
                break;
            case NOT:
                finalCustomerIds = CollectionUtils.subtract(leftCustomerIds, rightCustomerIds).stream().collect(Collectors.toList());
                break;
        }

        List<OperatorResultItemDto> finalResultItemDtos = Lists.newArrayListWithExpectedSize(finalCustomerIds.size());
        // Each surviving customer id becomes a new item; customers without a known member id get a
        // null member id.
        for (String finalCustomerId : finalCustomerIds) {
            OperatorResultItemDto dto = new OperatorResultItemDto();
            dto.setCustomerId(finalCustomerId);
            dto.setMemberId(customerId2MemberId.get(finalCustomerId));
            finalResultItemDtos.add(dto);
        }
        result.setList(finalResultItemDtos);
        result.setUpdateTime(new Date());
        return result;
    }

    /**
     * Uses left's member type when set; right's is used only when left's is missing or NOT_USE.
     * Example: left NOT_USE and right USER_ID give USER_ID.
     */
    private Integer getMemberType(OperatorResult left, OperatorResult right) {
        Integer memberType = OperatorResultMemberType.NOT_USE.getType();
        if (Objects.nonNull(left) && Objects.nonNull(left.getMemberType())) {
            memberType = left.getMemberType();
        }
        if (Objects.nonNull(right)
                && Objects.nonNull(right.getMemberType())
                && Objects.equals(memberType, OperatorResultMemberType.NOT_USE.getType())) {
            memberType = right.getMemberType();
        }
        return memberType;
    }

}
