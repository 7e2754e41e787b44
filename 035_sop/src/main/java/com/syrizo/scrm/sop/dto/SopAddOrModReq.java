/*
 * Validates a request to add or modify an SOP strategy, whose sopId comes from SopBaseReq.
 * validateParam checks the top-level fields, then walks each stage and each of its conditions. For
 * each condition it resolves the type enum and hands the JSON content to checkConditionContent,
 * which parses it and checks the shape that type requires. The first failed check ends validation:
 * Guava Preconditions throws IllegalArgumentException with the given message, and content that is
 * not parseable JSON becomes a BusinessException.
 */
package com.syrizo.scrm.sop.dto;

import cn.mirevo.customer.center.dto.req.IdAndNameDto;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.sop.dto.req.SopConditionParseDto;
import com.syrizo.scrm.sop.dto.req.SopNewCustomerParseDto;
import com.syrizo.scrm.sop.dto.req.SopStageParseDto;
import com.syrizo.scrm.sop.dto.req.SopTagParseDto;
import com.syrizo.scrm.sop.enums.ConditionTypeEnum;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * SOP策略添加或修改的DTO
 * </p>
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SopAddOrModReq extends SopBaseReq {
    /**
     * Used only to log the serialized condition param during content checks.
     */
    private static final Logger log = LoggerFactory.getLogger(SopAddOrModReq.class);

    /**
     * 营销名称
     */
    private String sopName;

    /**
     * 圈课类型
     */
    private Integer sopType;

    /**
     * 是否启用
     */
    private Integer isEnable;

    /**
     * 参与员工
     */
    private List<IdAndNameDto> users;

    /**
     * 旅程阶段
     */
    private List<SopStageReq> stages;

    /**
     * 参数校验
     */
    public void validateParam() {
        Preconditions.checkArgument(StringUtils.isNotEmpty(this.sopName), "营销名称不能为空");
        Preconditions.checkArgument(this.sopType != null, "圈课类型不能为空");
        // The employee list must be non-null and non-empty; its elements are not inspected.
        Preconditions.checkArgument(this.users != null && this.users.size() > 0, "选择员工不能为空");
        Preconditions.checkArgument(this.stages != null && this.stages.size() > 0, "旅程阶段不能为空");

        // Stages are checked in list order, so the first invalid stage or condition decides the
        // reported message.
        for (SopStageReq stageReq : this.stages) {
            Preconditions.checkArgument(StringUtils.isNotEmpty(stageReq.getStageName()), "阶段名称不能为空");
            Preconditions.checkArgument(stageReq.getStageSeq() != null, "阶段序号不能为空");
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(stageReq.getConditions()), "阶段进入条件设置不能为空");
            if (StringUtils.isNotEmpty(stageReq.getRemindContent())) {
                // The limit is strict: 199 characters pass and 200 fail; null or empty content
                // skips this check.
                Preconditions.checkArgument(stageReq.getRemindContent().length() < 200, "提醒内容不能过长");
            }

            for (SopConditionReq conditionReq : stageReq.getConditions()) {
                // The condition's integer type is resolved here, and the resulting constant picks
                // the branch in checkConditionContent.
                ConditionTypeEnum typeEnum = ConditionTypeEnum.get(conditionReq.getConditionType());
                checkConditionContent(typeEnum, conditionReq.getConditionContent());
            }
        }
    }

    private void checkConditionContent(ConditionTypeEnum typeEnum, String conditionContent) {
        // Empty content fails before any parsing is attempted.
        Preconditions.checkArgument(StringUtils.isNotEmpty(conditionContent), "进入条件内容不能为空");
        SopConditionParseDto parseDto;
        boolean parseValid;
        try {
            // Any parse error is turned into a PARAM_ERROR BusinessException. A null result is not
            // an exception and is caught by the check below instead.
            parseDto = JSON.parseObject(conditionContent, SopConditionParseDto.class);
            parseValid = parseDto != null;
        } catch (Exception e) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "解析参数异常");
        }
        Preconditions.checkArgument(parseValid, "parseDto 解析的参数异常");
        // The param is turned back into JSON text so each branch can reparse it into the shape its
        // condition type expects.
        String paramJson = JSON.toJSONString(parseDto.getParam());
        log.info("checkConditionContent paramJson: {}", paramJson);

        switch (typeEnum) {
            case CUSTOMER_TAG:
                List tagDtoList = JSON.parseObject(paramJson, List.class);
                Preconditions.checkArgument(CollectionUtils.isNotEmpty(tagDtoList), "标签不能为空");
                // Each element is serialized and reparsed into SopTagParseDto so that tagId,
                // groupId and name can be checked through typed getters.
                for (Object dto : tagDtoList) {
                    String tagParseStr = JSON.toJSONString(dto);
                    SopTagParseDto tagParseDto = JSON.parseObject(tagParseStr, SopTagParseDto.class);
                    Preconditions.checkArgument(tagParseDto != null, "对象不能为空");
                    Preconditions.checkArgument(StringUtils.isNotEmpty(tagParseDto.getTagId()), "tagId不能为空");
                    Preconditions.checkArgument(StringUtils.isNotEmpty(tagParseDto.getGroupId()), "groupId不能为空");
                    Preconditions.checkArgument(StringUtils.isNotEmpty(tagParseDto.getName()), "tagName不能为空");
                }
                break;
            case CUSTOMER_STAGE:
                List stageDtoList = JSON.parseObject(paramJson, List.class);
                Preconditions.checkArgument(CollectionUtils.isNotEmpty(stageDtoList), "阶段不能为空");
                // Each stage entry goes through the same round trip and needs both a non-empty id
                // and a non-empty name.
                for (Object dto : stageDtoList) {
                    String stageParseStr = JSON.toJSONString(dto);
                    SopStageParseDto stageParseDto = JSON.parseObject(stageParseStr, SopStageParseDto.class);
                    Preconditions.checkArgument(stageParseDto != null, "对象不能为空");
                    Preconditions.checkArgument(StringUtils.isNotEmpty(stageParseDto.getId()), "stageId不能为空");
                    Preconditions.checkArgument(StringUtils.isNotEmpty(stageParseDto.getName()), "stageName不能为空");
                }
                break;
            case NEW_CUSTOMER:
                SopNewCustomerParseDto newCustomerParseDto = JSON.parseObject(paramJson, SopNewCustomerParseDto.class);
                Preconditions.checkArgument(newCustomerParseDto != null, "条件内容不能为空");
                // At least one flag must be non-null and non-zero. For example, qyNewCustomer 0
                // with newLeads 1 passes, while both null or both 0 fail.
                Preconditions.checkArgument((newCustomerParseDto.getQyNewCustomer() != null && newCustomerParseDto.getQyNewCustomer() != 0)
                        || (newCustomerParseDto.getNewLeads() != null && newCustomerParseDto.getNewLeads() != 0), "是否是企业新客或首次绑定线索不能同时为空");
                break;
            // Other condition types get only the non-empty and parseable checks above.
            default:
                break;
        }
    }


}
